package cn.com.talvevo.assp.css.client;

import cn.com.talvevo.assp.css.client.log.ErrorProcess;

/**
 * <p>异常类</p> <p>封装异常信息</p>
 */
public class CSSException extends Exception {


    public CSSException() {
        super();
    }
    public CSSException(String msg) {
        super(msg);        
    }
    private String code = null;
    private String position = null;
    private String description = null;
    private String stack = null;

     /**
     * 构造函数
     * @param code 错误码
     * @param position 错误位置
     */
    public CSSException(String code, String position) {
        this.code = code;
        this.position = position;
    }
    
    /**
     * 构造函数
     * @param code 错误码
     * @param position 错误位置
     * @param desc 错误描述
     */
    public CSSException(String code, String position, String desc) {
        this.code = code;
        this.position = position;
        this.description = desc;
    }
    
    /**
     * 构造函数
     * @param code 错误码
     * @param position 错误位置
     * @param desc 错误描述
     * @param ste 错误堆栈信息
     */
    public CSSException(String code, String position, String desc, String ste) {
        this.code = code;
        this.position = position;
        this.description = desc;
        this.stack = ste;
    }
    
    /**
     * 构造函数
     * @param msg 异常的原因信息
     * @param tr 异常的原因
     */
    public CSSException(String msg, Throwable tr) {
        super(msg, tr);        
    }

    
    /**
     * 构造函数
     * @param code 错误码，用于识别错误的具体条目
     * @param description 错误描述，用于来自客户端API错误信息的解析
     * @param tr 异常的原因
     */
    public CSSException(String code, String description, Throwable tr) {
        super(description, tr); 
        this.code = code;
        this.description = description;
    }

    /**
	 * 返回错误码
	 * @return String 错误码
	 */
    public String getCode() {
        return code;
    }
    
    /**
	 * 返回错误位置,可用于维护使用
	 * @return String 错误位置
	 */
    public String getPosition() {
        return position;
    }

     /**
	 * 返回错误描述，未设置时按错误码查找
	 * @return String 错误描述
	 */
    public String getDescription() {
    	if(this.description == null || this.description.trim().length() <= 0){
    		ErrorProcess _processor = ErrorProcess.getInstance();
    		this.description = _processor.getErrDesc(this.code, ErrorProcess.vDefServerInfo);
    	}
        return this.description;
    }
    
    /**
	 * 返回错误堆栈信息,可用于维护使用
	 * @return String 错误堆栈信息
	 */
    public String getStackTraceElement() {
        return this.stack;
    }

    /**
     * 返回异常的原因信息
     * @return 异常的原因信息
     */
    public String getMessage() {
        return this.toString();
    }
    
    /**
     * 返回本地化的异常的原因信息
     * @return 本地化的异常的原因信息
     */
    public String getLocalizedMessage() {
        return super.getMessage();
    }

     /**
	 * 返回异常信息
	 * @return String 异常信息
	 */
    public String toString() {
        if ((code == null || code.trim().length() == 0) && 
            (position == null || position.trim().length() == 0) && 
            (description == null || description.trim().length() == 0)) {
            return super.toString();
        } else {
            StringBuffer errInfo = new StringBuffer();
            if (code != null && code.trim().length() != 0) {
                errInfo.append(code);
            }else{//无错误码时用占位符
            	errInfo.append("XXX#");
            }
            if (description != null && description.trim().length() != 0) {
                errInfo.append(description);
            }else{//无错误描述时用占位符
            	errInfo.append("XXX#");
            }
            if (stack != null && stack.trim().length() > 0) {
                errInfo.append(stack);
            }
            return errInfo.toString();
        }
    }
}

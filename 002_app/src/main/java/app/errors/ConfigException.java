package app.errors;

/**
 * 配置文件异常类
 * 
 */
public class ConfigException extends RuntimeException {
  private static final long serialVersionUID = 1985032988007493158L;

  /** 异常信息说明(附加信息) */
  private String detail;

  /**
   * 构造方法
   * 
   * @param msg
   *          异常信息
   */
  public ConfigException(String msg) {
    super(msg);
  }

  /**
   * 
   * @param msg
   *          异常信息
   * @param detail
   *          异常信息说明
   */
  public ConfigException(String msg, String detail) {
    super(msg);
    this.detail = detail;
  }

  /**
   * 构造方法
   * 
   * @param msg
   *          异常信息
   * @param throwable
   *          异常
   */
  public ConfigException(String msg, Throwable throwable) {
    super(msg, throwable);
  }

  /**
   * @return the detail
   */
  public String getDetail() {
    return detail;
  }

  /**
   * @param detail
   *          the detail to set
   */
  public void setDetail(String detail) {
    this.detail = detail;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer(super.toString());
    if (this.detail != null) {
      sb.append(" (").append(detail).append(") ");
    }
    return sb.toString();
  }
}

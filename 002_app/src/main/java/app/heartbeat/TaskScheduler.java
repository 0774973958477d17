/*
 * Starts a new Timer for a TimerTask and returns it. Delay and interval are in seconds, and an
 * interval of -1 means run once. A non-empty time fixes the first run at that clock time today
 * instead of using the delay.
 */
package app.heartbeat;

import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

import app.report.DateUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaskScheduler {
	private static Log log = LogFactory.getLog(TaskScheduler.class);
	public static Timer schedule (Object task,long delay,int interval,String time){
		try{
			Timer tt = new Timer();
			if(task instanceof TimerTask){
				if(time!=null&&!"".equals(time)){
					if(interval!=-1){
						// If that time has already passed today, the task runs at once, since
						// Timer starts overdue tasks immediately.
						tt.schedule((TimerTask)task, new SimpleDateFormat("yyyyMMdd HH:mm:ss").parse(DateUtil.getToday()+" "+time), interval*1000);
					}else{
						tt.schedule((TimerTask)task, new SimpleDateFormat("yyyyMMdd HH:mm:ss").parse(DateUtil.getToday()+" "+time));
					}
				}else{
					if(interval!=-1){
						tt.schedule((TimerTask)task, delay*1000L, interval*1000);
					}else{
						tt.schedule((TimerTask)task, delay*1000L);
					}
				}
			}else{
				// Any other object is only logged, and the returned Timer has nothing scheduled.
				log.error("任务 "+task.getClass().getName()+" 不是指定类型......");
			}
			return tt;
		}catch(Throwable t){
			throw sneakyThrow(t);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

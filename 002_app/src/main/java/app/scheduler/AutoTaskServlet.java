/*
 * Schedules background tasks from a properties file when the servlet starts, and cancels them when
 * it stops. In init, the file named by the "auto.task.properties" init parameter is loaded and
 * published in the servlet context as "autoTaskConfig". Each name in the "root.task" list then
 * becomes a ClientConfig, and the task class that config names is built with it and passed to
 * TaskScheduler.schedule with its delay, interval and time. The results are kept in tasks and
 * cancelled as Timers in destroy. service ignores requests, so the servlet serves only its
 * lifecycle.
 */
package app.scheduler;

import app.client.ClientConfig;
import app.config.ConfigLoader;
import app.heartbeat.TaskScheduler;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.chain.CatalogFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AutoTaskServlet extends GenericServlet {
  private static final long serialVersionUID = -4063799645044459552L;
  private Log log = LogFactory.getLog(AutoTaskServlet.class);
  /**
   * Stays null when root.task is empty or its first entry is blank; destroy relies on that to skip
   * cancelling.
   */
  private List tasks;

  @Override
  public void init() throws ServletException {
    super.init();
    log.debug("准备启动自动处理线程.....");
    ConfigLoader cl = ConfigLoader.forFile(getServletConfig()
        .getInitParameter("auto.task.properties"));
    getServletContext().setAttribute("autoTaskConfig", cl);
    List list_root = cl.getList("root.task");
    if (list_root == null || list_root.size() == 0
        || ((String) list_root.get(0)).trim().length() == 0) {
      return;
    }
    this.tasks = new ArrayList();
    Class cls_l = null;
    Object obj_l = null;
    ClassLoader loader = resolveClassLoader();
    for (int i = 0; i < list_root.size(); i++) {
      log.info("#####################第" + i + "次启动 task="
          + (String) list_root.get(i));
      ClientConfig con = new ClientConfig(cl, (String) list_root.get(i));
      // A failure for one task is logged and the loop goes on to the next name, so one bad entry
      // does not stop the others.
      try {
        cls_l = loader.loadClass(con.getTask());
        // The task class needs a public constructor taking exactly one ClientConfig, or
        // getConstructor throws and the task is skipped.
        Constructor ct = cls_l.getConstructor(new Class[] { ClientConfig.class });
        obj_l = ct.newInstance(new Object[] { con });
        this.tasks.add(TaskScheduler.schedule(obj_l, con.getDelay(),
            con.getInterval(), con.getTime()));
      } catch (Exception e) {
        log.error("启动 " + list_root.get(i) + " 任务失败.....", e);
      }
    }
  }

  public void cancelTasks() {
    super.destroy();
    log.debug("关闭自动处理线程.....");
    // Every stored schedule result is cast to Timer, so TaskScheduler.schedule must return Timer
    // instances.
    for (int i = 0; i < this.tasks.size(); i++)
      ((Timer) this.tasks.get(i)).cancel();
  }

  @Override
  public void destroy() {
    if (this.tasks != null)
      cancelTasks();
    else
      super.destroy();
  }

  public void service(ServletRequest servletrequest,
      ServletResponse servletresponse) {
  }

  /**
   * Task classes are loaded through the thread's context loader so web-application classes are
   * visible; the commons-chain CatalogFactory loader is used when the thread has none.
   */
  private ClassLoader resolveClassLoader() {
    ClassLoader contextClassLoader = Thread.currentThread()
        .getContextClassLoader();
    if (contextClassLoader == null)
      contextClassLoader = CatalogFactory.class.getClassLoader();
    return contextClassLoader;
  }
}

/*
 * For each request, service runs the same Callable in three ways and writes each result before
 * moving on: submitted to the pool, scheduled after 10 ms, and repeated every 20 ms until three
 * runs are recorded. A final task given to execute is not awaited. Both executors are fields
 * shared by all requests and are shut down in destroy.
 */
package com.garsadex.lrasp.host.tomcat;

import com.garsadex.lrasp.host.EchoServlet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 把请求的工作交给线程池: 一个 submit 的任务, 一个延时任务, 一个运行三次后取消的周期任务,
 * 以及一个交给 execute 后抛出 "task failed: &lt;cmd&gt;" 的任务(由池线程的未捕获异常处理打印到标准错误).
 * run=1 时前三个任务都在池线程里启动 echo &lt;cmd&gt; 并等它结束.
 */
public class PoolServlet extends HttpServlet {

    /**
     * Two worker threads for submit and execute, shared across concurrent requests.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    /**
     * One thread runs both the delayed and the periodic work, so those runs never overlap.
     */
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(1);

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        final String cmd = req.getParameter("cmd");
        final boolean run = "1".equals(req.getParameter("run")) && cmd != null;
        final Callable<String> task = new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The result starts with the running thread's name, which shows which executor ran
                // it; with run it appends the echo output after a colon.
                return Thread.currentThread().getName() + (run ? ":" + EchoServlet.exec(cmd) : "");
            }
        };

        resp.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = resp.getWriter();
        out.println("cmd=" + cmd);
        try {
            // get waits at most 10 seconds; a timeout or task failure becomes a ServletException
            // through the catch below, after cmd has already been written.
            out.println("pool=" + pool.submit(task).get(10, TimeUnit.SECONDS));
            out.println("scheduled=" + timer.schedule(task, 10, TimeUnit.MILLISECONDS).get(10, TimeUnit.SECONDS));

            final CountDownLatch left = new CountDownLatch(3);
            // StringBuffer because the timer thread appends while the request thread later reads
            // it.
            final StringBuffer runs = new StringBuffer();
            ScheduledFuture<?> periodic = timer.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Runs that fire after the third countdown, before cancel takes effect, leave
                    // runs unchanged.
                    if (left.getCount() == 0) {
                        return;
                    }
                    try {
                        runs.append(task.call()).append(';');
                    } catch (Exception e) {
                        runs.append(e).append(';');
                    }
                    left.countDown();
                }
            }, 0, 20, TimeUnit.MILLISECONDS);
            // Waits at most 10 seconds; if fewer than three runs finished by then, periodic shows
            // only those.
            left.await(10, TimeUnit.SECONDS);
            // cancel(false) stops further runs but lets a run in progress finish; the guard above
            // covers a run that starts late.
            periodic.cancel(false);
            out.println("periodic=" + runs);
            // Not awaited: the exception is thrown on a pool thread, and the request returns
            // without waiting for it.
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalStateException("task failed: " + cmd);
                }
            });
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    @Override
    public void destroy() {
        // shutdownNow interrupts running tasks, such as one waiting for an echo process, so
        // destroy does not wait on them.
        pool.shutdownNow();
        timer.shutdownNow();
    }
}

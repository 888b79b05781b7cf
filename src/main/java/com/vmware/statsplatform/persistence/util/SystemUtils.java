/*
 * Exits the JVM with the given status through Runtime.exit, which runs shutdown hooks, and guards
 * it with a timer that calls Runtime.halt once the timeout passes, since halt skips hooks and
 * forces the process down. sureExit uses a 60 second timeout. main drives it with a long-running
 * pool task and a slow shutdown hook.
 */
package com.vmware.statsplatform.persistence.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SystemUtils {
    public static void sureExit(int status) {
        sureExitTimeOut(status, 60);
    }
    
    public static void sureExitTimeOut(final Integer status, int timeOutInSec) {
        try {
            // The timer is scheduled before exit is called because Runtime.exit does not return
            // while hooks run; the timer's own thread keeps ticking during shutdown.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    System.out.println("hard exit with status:" + status);
                    timer.cancel();
                    Runtime.getRuntime().halt(status);
                }
            },  timeOutInSec * 1000);  // halt this process if exit has not finished within the timeout
            Runtime.getRuntime().exit(status);
        } catch (Throwable ex) {
            Runtime.getRuntime().halt(status);
        }
    }    
    /*
     * test driver
     */
    public static void main(String[] argv) {
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.submit(new Thread() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < 60; i++) {
                        System.out.println("one sleep 5 seconds");
                        Thread.sleep(5000);
                    }
                } catch (InterruptedException ex) {
                    System.out.println(" interrupts.");
                }
                System.out.println("one done");
            }
        });
        
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                System.out.println("shtudown hook.");
                for (int i = 0; i < 2; i++) {
                    try {
                        System.out.println("two sleep 5 seconds");
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                        System.out.println("ignore interrupts.");
                    }
                }
            }
        });
        
        try {
            Thread.sleep(15000);
        } catch (Exception ex) {
            
        }
        SystemUtils.sureExit(0);
    }
}

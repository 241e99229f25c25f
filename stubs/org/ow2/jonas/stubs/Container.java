package org.ow2.jonas.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;

import javax.resource.spi.work.Work;

import org.apache.felix.ipojo.InstanceManager;
import org.ow2.jonas.workmanager.internal.JOnASWorkManagerService;

/**
 * Stand-in for the component container: it creates the service on an instance manager that
 * manages the pool fields, hands it the JMX and transaction stand-ins and starts it, runs each
 * line of standard input as Work, and stops the service at the end of input.
 * Arguments: DOMAIN [MINWORKTHREADS MAXWORKTHREADS THREADWAITTIMEOUT]
 */
public class Container {

    public static void main(String[] args) throws Exception {
        JOnASWorkManagerService service = new JOnASWorkManagerService(new InstanceManager(
                new HashSet<String>(Arrays.asList("minPoolSize", "maxPoolSize", "threadWaitingTime")), null));
        service.setJmxService(new PlatformJmxService());
        service.setTransactionService(new ThreadTransactionService());
        service.setDomainName(args[0]);
        if (args.length > 3) {
            service.setMinworkthreads(Integer.parseInt(args[1]));
            service.setMaxworkthreads(Integer.parseInt(args[2]));
            service.setThreadwaittimeout(Long.parseLong(args[3]));
        }
        service.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            final String text = line;
            service.getWorkManager().doWork(new Work() {
                public void run() {
                    System.out.println(text + " [" + Thread.currentThread().getName() + "]");
                }

                public void release() {
                }
            });
        }
        service.stop();
    }
}

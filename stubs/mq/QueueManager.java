// Stand-in for the IBM MQ queue manager (none can run here): an ActiveMQ broker listening on
// server_address at log_port and app_port, running until it is stopped.
package mq;

import org.apache.activemq.broker.BrokerService;

import net.fenvedex.collector.util.Configuration;

public class QueueManager {

    public static BrokerService start() throws Exception {
        BrokerService broker = new BrokerService();
        // In-memory only: queued messages vanish on stop, whereas IBM MQ keeps persistent ones.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        for (String port : new String[]{"log_port", "app_port"}) {
            broker.addConnector("tcp://" + Configuration.getProperty("server_address") + ":" + Configuration.getProperty(port));
        }
        broker.start();
        return broker;
    }

    public static void main(String[] args) throws Exception {
        start().waitUntilStopped();
    }
}

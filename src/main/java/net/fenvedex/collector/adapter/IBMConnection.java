/*
 * Builds an IBM MQ JMS client connection for one queue, with either a consumer or a producer on a
 * non-transacted CLIENT_ACKNOWLEDGE session, and bundles the pieces in a JavaMQConnectivity. A
 * JMSException is not thrown on; it leaves isAlive false and javaMQConnectivity null, so callers
 * must check isAlive before using getJavaMQConnectivity.
 */
package net.fenvedex.collector.adapter;

import com.ibm.msg.client.jms.JmsConnectionFactory;
import com.ibm.msg.client.jms.JmsFactoryFactory;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import net.fenvedex.collector.model.entity.JavaMQConnectivity;

public class IBMConnection {

    private JavaMQConnectivity javaMQConnectivity;
    private boolean isAlive = false;

    public IBMConnection(boolean isProducer , String queue ,  String queueManager , String channel , int port , String host) {
        MessageConsumer consumer;
        Destination destination;
        Session session;
        MessageProducer producer;

        try {

            // Create a connection factory
            JmsFactoryFactory ff = JmsFactoryFactory.getInstance("com.ibm.msg.client.wmq");
            JmsConnectionFactory cf = ff.createConnectionFactory();

            // Set the properties
            cf.setStringProperty("XMSC_WMQ_HOST_NAME", host);
            cf.setIntProperty("XMSC_WMQ_PORT", port);
            cf.setStringProperty("XMSC_WMQ_CHANNEL", channel);
            cf.setIntProperty("XMSC_WMQ_CONNECTION_MODE", 1);
            cf.setIntProperty("XMSC_WMQ_CLIENT_RECONNECT_OPTIONS", 67108864);
            cf.setIntProperty("XMSC_WMQ_CLIENT_RECONNECT_TIMEOUT",1);
            cf.setIntProperty("JMS_IBM_Character_Set",1208);
            cf.setStringProperty("XMSC_WMQ_QUEUE_MANAGER", queueManager);
            Connection connection = cf.createConnection();
            // Under CLIENT_ACKNOWLEDGE, received messages stay unacknowledged until the receiver
            // calls acknowledge, which IBMConsumer does after a successful insert.
            session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            destination = session.createQueue(queue);
            consumer = null;
            producer = null;
            // Exactly one of consumer and producer is created; the other is stored as null.
            if (!isProducer){
                consumer = session.createConsumer(destination);
            }else{
                producer = session.createProducer(destination);
            }
            // Starting the connection enables delivery to a listener set on the consumer; sending
            // does not depend on it.
            connection.start();
            isAlive = true;
            javaMQConnectivity = new JavaMQConnectivity(cf, connection , session ,destination ,consumer , producer);
        } catch (JMSException jmsex) {
            isAlive = false;
        }
    }

    public JavaMQConnectivity getJavaMQConnectivity() {
        return javaMQConnectivity;
    }

    public boolean isAlive() {
        return isAlive;
    }
}

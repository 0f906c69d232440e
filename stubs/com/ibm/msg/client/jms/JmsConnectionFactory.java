// Stand-in for IBM MQ's JMS connection factory (IBM's client cannot run here): connects through
// ActiveMQ's client to tcp://XMSC_WMQ_HOST_NAME:XMSC_WMQ_PORT, and every message that it sends
// carries the charset of JMS_IBM_Character_Set as the string property of that name.
package com.ibm.msg.client.jms;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.MessageTransformer;

public class JmsConnectionFactory extends ActiveMQConnectionFactory {
    private final Map<String, Object> properties = new HashMap<>();

    public void setStringProperty(String name, String value) {
        properties.put(name, value);
    }

    public void setIntProperty(String name, int value) {
        properties.put(name, value);
    }

    @Override
    public Connection createConnection() throws JMSException {
        // Only host and port are read here; IBM's factory also connects by the queue manager and
        // channel properties, which this stub ignores.
        setBrokerURL("tcp://" + properties.get("XMSC_WMQ_HOST_NAME") + ":" + properties.get("XMSC_WMQ_PORT"));
        // CCSID 1208 is UTF-8; other CCSIDs go by Java's Cp names.
        Object ccsid = properties.get("JMS_IBM_Character_Set");
        String charset = Integer.valueOf(1208).equals(ccsid) ? "UTF-8" : "Cp" + ccsid;
        setTransformer(new MessageTransformer() {
            @Override
            public Message producerTransform(Session session, MessageProducer producer, Message message) throws JMSException {
                message.setStringProperty("JMS_IBM_Character_Set", charset);
                return message;
            }

            @Override
            public Message consumerTransform(Session session, MessageConsumer consumer, Message message) {
                return message;
            }
        });
        return super.createConnection();
    }
}

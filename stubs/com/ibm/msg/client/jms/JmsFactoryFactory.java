// Stand-in for IBM MQ's JMS factory lookup (IBM's client cannot run here): every connection
// factory that it makes hands on to ActiveMQ.
package com.ibm.msg.client.jms;

public class JmsFactoryFactory {

    /**
     * The provider name is ignored here; IBM's getInstance picks the factory by it.
     */
    public static JmsFactoryFactory getInstance(String provider) {
        return new JmsFactoryFactory();
    }

    public JmsConnectionFactory createConnectionFactory() {
        return new JmsConnectionFactory();
    }
}

/*
 * Bundles the JMS objects that make up one open queue link so they can be passed around as a
 * single value: the connection, the session made from it, the destination, and a consumer or a
 * producer on it. The factory and destination are kept but have no getters here.
 */
package net.fenvedex.collector.model.entity;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * The JMS objects of one queue connection; consumer or producer is null, depending on the role.
 */
public class JavaMQConnectivity {
    private ConnectionFactory connectionFactory;
    private Connection connection;
    private Session session;
    private Destination destination;
    private MessageConsumer consumer;
    private MessageProducer producer;

    public JavaMQConnectivity(ConnectionFactory connectionFactory, Connection connection, Session session, Destination destination, MessageConsumer consumer, MessageProducer producer) {
        this.connectionFactory = connectionFactory;
        this.connection = connection;
        this.session = session;
        this.destination = destination;
        this.consumer = consumer;
        this.producer = producer;
    }

    /**
     * Closing this connection makes later sends on the producer fail, which the test uses to keep
     * a message queued.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * The session is also what callers use to build TextMessages for the producer.
     */
    public Session getSession() {
        return session;
    }

    /**
     * Callers chain receive straight onto this value, so they must hold the receiving bundle.
     */
    public MessageConsumer getConsumer() {
        return consumer;
    }

    public MessageProducer getProducer() {
        return producer;
    }
}

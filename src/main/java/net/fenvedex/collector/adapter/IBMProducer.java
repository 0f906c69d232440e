/*
 * Queues text messages and sends them on its own thread through a producer IBMConnection.
 * addMessage and run share the deque and use it as the monitor. Adders append to it and notify;
 * the loop waits while it is empty and otherwise sends the head, removing it only after a
 * successful send. terminate clears running under the same lock and closes the JMS connection.
 */
package net.fenvedex.collector.adapter;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import javax.jms.JMSException;
import javax.jms.TextMessage;

public class IBMProducer implements Runnable{
    /**
     * Tracks the queue size beside the deque; it is incremented before the add and decremented
     * after the remove, both under the lock.
     */
    private AtomicLong messagesLength = new AtomicLong(0);
    private ConcurrentLinkedDeque<String> messages;
    private volatile boolean running = true;
    private IBMConnection ibmConnection;

    public IBMProducer(IBMConnection ibmConnection) {
        messages = new ConcurrentLinkedDeque<>();
        this.ibmConnection = ibmConnection;
    }

    @Override
    public void run() {
        String message = "";
        while (running) {
            try {
                synchronized (messages) {
                    if (messages.isEmpty()) {
                        if (running) {
                            // wait releases the monitor so addMessage can enter. Checking running
                            // under the lock means a terminate that has already run is not missed.
                            messages.wait();
                        }
                    } else {
                        // A message is removed only after it is sent; if the send throws, it stays first.
                        message = messages.peek();
                        // The send happens while the lock is held, so addMessage blocks for as
                        // long as a send takes.
                        TextMessage jsonMessage = ibmConnection.getJavaMQConnectivity().getSession().createTextMessage(message);
                        ibmConnection.getJavaMQConnectivity().getProducer().send(jsonMessage);
                        messages.remove();
                        messagesLength.decrementAndGet();
                    }
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
                // A second passes before an unsent message is tried again.
                LockSupport.parkNanos(1000000000L);
            }
        }
    }

    public void addMessage(String msg) {
        synchronized (messages) {
            messagesLength.incrementAndGet();
            messages.add(msg);
            messages.notify();
        }
    }

    public AtomicLong getMessagesLength() {
        return messagesLength;
    }

    public Queue<String> getMessages() {
        return messages;
    }

    public void terminate(){
        // Under the lock, so a loop waiting on an empty queue wakes and sees running false.
        synchronized (messages) {
            this.running = false;
            messages.notify();
        }
        try {
            // Called after the flag is cleared; this requires a live connection, since
            // javaMQConnectivity is null otherwise.
            ibmConnection.getJavaMQConnectivity().getConnection().close();
        } catch (JMSException e) {
            e.printStackTrace();
        }
    }

}

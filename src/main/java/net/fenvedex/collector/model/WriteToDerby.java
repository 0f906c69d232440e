/*
 * Buffers JSON strings that addData accepts from any thread, and run drains them on its own thread
 * into tb_archive. The deque's monitor serves both as the lock and for wait/notify, so run blocks
 * while nothing is queued.
 */
package net.fenvedex.collector.model;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Inserts the JSON records handed to addData into tb_archive, in order, on its own thread.
 */
public class WriteToDerby implements Runnable {
    private ConcurrentLinkedDeque<String> records;
    private ObjectMapper objectMapper;

    public WriteToDerby(ObjectMapper objectMapper) {
        records = new ConcurrentLinkedDeque<>();
        this.objectMapper = objectMapper;
    }

    @Override
    public void run() {
        try (Connection connection = new DerbyConnection().getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO tb_archive (log_value) VALUES (?)")) {
            while (true) {
                try {
                    // The lock is held during the insert too, so addData waits while a row is
                    // being written.
                    synchronized (records) {
                        if (records.isEmpty()) {
                            // wait releases the monitor until addData notifies; the loop then
                            // checks the deque again instead of assuming it is non-empty.
                            records.wait();
                        } else {
                            // remove takes the head, so records are inserted oldest first; the
                            // record is off the deque before the insert, so a failed insert is
                            // printed and that record is not retried.
                            insert.setString(1, records.remove());
                            insert.executeUpdate();
                        }
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    public void addData(String json) {
        synchronized (records) {
            records.add(json);
            // notify is enough because only the run thread ever waits on this monitor.
            records.notify();
        }
    }
}

/*
 * Runs as an endless loop on its own thread. It reads the oldest tb_archive row, hands its value
 * to the IBMProducer and then deletes that row by id. It shares the table with WriteToDerby, which
 * appends rows from another connection.
 */
package net.fenvedex.collector.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.fenvedex.collector.adapter.IBMProducer;

/**
 * Forwards tb_archive to the producer, oldest first, deleting each row that it hands on; when the
 * table is empty it waits a second and looks again.
 */
public class ReadFromDerby implements Runnable {
    private IBMProducer ibmProducer;

    public ReadFromDerby(IBMProducer ibmProducer) {
        this.ibmProducer = ibmProducer;
    }

    @Override
    public void run() {
        // Both statements are prepared once and reused for every row of the loop.
        try (Connection connection = new DerbyConnection().getConnection();
             PreparedStatement select = connection.prepareStatement("SELECT id, log_value FROM tb_archive ORDER BY id FETCH FIRST ROW ONLY");
             PreparedStatement delete = connection.prepareStatement("DELETE FROM tb_archive WHERE id = ?")) {
            // Nothing ends this loop except an exception; any SQL error or interrupt leaves
            // through the outer catch, which prints only the message, and forwarding stops.
            while (true) {
                try (ResultSet resultSet = select.executeQuery()) {
                    if (resultSet.next()) {
                        // The row is deleted only after addMessage returns, so a stop between the
                        // two steps leaves the row in place to be forwarded again on the next run.
                        ibmProducer.addMessage(resultSet.getString("log_value"));
                        delete.setInt(1, resultSet.getInt("id"));
                        delete.executeUpdate();
                    } else {
                        // An empty table is polled once a second.
                        Thread.sleep(1000);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}

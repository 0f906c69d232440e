package net.fenvedex.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.function.Supplier;

import javax.jms.Session;
import javax.jms.TextMessage;

import mq.QueueManager;
import net.fenvedex.collector.adapter.IBMConnection;
import net.fenvedex.collector.adapter.IBMProducer;
import net.fenvedex.collector.model.DerbyConnection;
import net.fenvedex.collector.model.OracleConnectionPool;
import net.fenvedex.collector.util.Configuration;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs in the order a user meets them: the queue manager stand-in is down for the first
 * producer and the first collector start, then up for the rest. The collector is built once.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoggerTest {
    private static final String RUN = "run" + System.nanoTime();
    private static final String INF = Configuration.getProperty("client_name") + "_inf";
    private static final String EXP = Configuration.getProperty("client_name") + "_exp";
    private static BrokerService broker;
    private static Logger producer;

    @AfterAll
    static void stopQueueManager() throws Exception {
        broker.stop();
    }

    @Test
    @Order(1)
    void archivesWhileQueueIsDown() throws Exception {
        Logger offline = new Logger(true, false);
        assertFalse(offline.getIbmConnection().isAlive());
        offline.logInformation("offline", RUN);
        try (Connection derby = new DerbyConnection().getConnection()) {
            assertTrue(eventually(derby, "SELECT COUNT(*) FROM tb_archive WHERE log_value LIKE ?", "%" + RUN + "%"));
        }
    }

    @Test
    @Order(2)
    void collectorEnsuresTablesOnceAndRestartsQuietly() throws Exception {
        new Logger(false, false);
        broker = QueueManager.start();
        Logger collector = quietly(() -> new Logger(false, false));
        assertTrue(collector.getIbmConnection().isAlive());
        assertEquals(0, count("SELECT COUNT(*) FROM " + EXP + " WHERE log_key = ?", RUN));
    }

    @Test
    @Order(3)
    void laterStartForwardsTheArchive() throws Exception {
        producer = quietly(() -> new Logger(true, true));
        assertTrue(eventually("SELECT COUNT(*) FROM " + INF + " WHERE log_key = 'offline' AND log_value = ?", RUN));
    }

    @Test
    @Order(4)
    void logInformationFillsAllColumnsOfInformationTable() throws Exception {
        producer.logInformation(RUN, "information");
        assertTrue(eventually("SELECT COUNT(*) FROM " + INF + " WHERE log_key = ? AND log_value = 'information'"
                + " AND REGEXP_LIKE(log_date, '^14[0-9]{2}/[0-9]{2}/[0-9]{2}$') AND REGEXP_LIKE(log_time, '^[0-9]{2}:[0-9]{2}:[0-9]{2}$')"
                + " AND log_client_name = 'demo_client' AND log_client_address = '127.0.0.1' AND id > 0", RUN));
    }

    @Test
    @Order(5)
    void logExceptionReachesExceptionTable() throws Exception {
        producer.logException(RUN, "exception");
        assertTrue(eventually("SELECT COUNT(*) FROM " + EXP + " WHERE log_key = ? AND log_value = 'exception'", RUN));
    }

    @Test
    @Order(6)
    void produceArrivesOnConsumerConnection() throws Exception {
        producer.produce(RUN);
        TextMessage message = (TextMessage) producer.getConsumerConnection().getJavaMQConnectivity().getConsumer().receive(10000);
        assertEquals(RUN, message.getText());
        assertEquals("UTF-8", message.getStringProperty("JMS_IBM_Character_Set"));
    }

    @Test
    @Order(7)
    void unstorableRecordsAreStoredNowhere() throws Exception {
        IBMConnection logQueue = new IBMConnection(true, Configuration.getProperty("log_queue"), Configuration.getProperty("queue_manager"), Configuration.getProperty("log_channel"), Integer.valueOf(Configuration.getProperty("log_port")), Configuration.getProperty("server_address"));
        Session session = logQueue.getJavaMQConnectivity().getSession();
        logQueue.getJavaMQConnectivity().getProducer().send(session.createTextMessage("no Data JSON"));
        producer.logException("", RUN);
        producer.logException(RUN, "after");
        assertTrue(eventually("SELECT COUNT(*) FROM " + EXP + " WHERE log_key = ? AND log_value = 'after'", RUN));
        assertEquals(0, count("SELECT COUNT(*) FROM " + EXP + " WHERE log_value = ?", RUN));
    }

    @Test
    @Order(8)
    void terminateEndsIdleLoopAndFailedSendKeepsCount() throws Exception {
        IBMConnection appQueue = new IBMConnection(true, Configuration.getProperty("app_queue"), Configuration.getProperty("queue_manager"), Configuration.getProperty("app_channel"), Integer.valueOf(Configuration.getProperty("app_port")), Configuration.getProperty("server_address"));
        IBMProducer ibmProducer = new IBMProducer(appQueue);
        Thread loop = new Thread(ibmProducer);
        loop.start();
        appQueue.getJavaMQConnectivity().getConnection().close();
        ibmProducer.addMessage(RUN);
        for (int i = 0; i < 50 && !ibmProducer.getMessages().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(ibmProducer.getMessages().size(), ibmProducer.getMessagesLength().get());
        ibmProducer.terminate();
        loop.join(5000);
        assertFalse(loop.isAlive());
    }

    /** Builds a Logger, checking that its start printed nothing. */
    private static Logger quietly(Supplier<Logger> start) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        Logger logger = start.get();
        System.setOut(out);
        assertEquals("", printed.toString());
        return logger;
    }

    private static long count(String sql, String parameter) throws Exception {
        return count(OracleConnectionPool.getOracleConnectionInstance().connection, sql, parameter);
    }

    private static long count(Connection connection, String sql, String parameter) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, parameter);
            try (ResultSet resultSet = statement.executeQuery()) {
                resultSet.next();
                return resultSet.getLong(1);
            }
        }
    }

    private static boolean eventually(String sql, String parameter) throws Exception {
        return eventually(OracleConnectionPool.getOracleConnectionInstance().connection, sql, parameter);
    }

    /** Waits up to 15 seconds for the query to count exactly one row. */
    private static boolean eventually(Connection connection, String sql, String parameter) throws Exception {
        for (int i = 0; i < 150; i++) {
            if (count(connection, sql, parameter) == 1) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}

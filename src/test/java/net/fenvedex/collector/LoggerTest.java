/*
 * Drives Logger end to end in a fixed order against Oracle, the embedded Derby archive and an
 * ActiveMQ broker started partway through. Later tests depend on state left by earlier ones: the
 * archived offline row, the collector's tables and the shared producer. Every check on stored rows
 * polls, because records travel through queues and threads before they arrive. A unique RUN marker
 * keeps rows left by earlier runs out of the counts.
 */
package net.fenvedex.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.function.Supplier;

import javax.jms.Session;
import javax.jms.TextMessage;

import mq.QueueManager;
import net.fenvedex.collector.adapter.IBMConnection;
import net.fenvedex.collector.adapter.IBMProducer;
import net.fenvedex.collector.model.DerbyConnection;
import net.fenvedex.collector.model.LogType;
import net.fenvedex.collector.model.OracleConnectionPool;
import net.fenvedex.collector.model.entity.Data;
import net.fenvedex.collector.util.Configuration;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The library's uses in the order a user meets them: the queue manager stand-in is down for the
 * first producer and the first collector start, then up for the rest. The collector is built once.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoggerTest {
    /**
     * nanoTime makes the marker differ on every run, so checks that expect exactly one row are not
     * affected by older data.
     */
    private static final String RUN = "run" + System.nanoTime();
    /**
     * Table names follow client_name; the reset in the second test and the log_client_name check
     * expect the configured value to be demo_client.
     */
    private static final String INF = Configuration.getProperty("client_name") + "_inf";
    private static final String EXP = Configuration.getProperty("client_name") + "_exp";
    /**
     * Stays null until the second test starts the broker; if that test fails earlier,
     * stopQueueManager throws NullPointerException.
     */
    private static BrokerService broker;
    /**
     * Set in the third test and reused by every later one.
     */
    private static Logger producer;

    @AfterAll
    static void stopQueueManager() throws Exception {
        broker.stop();
    }

    @Test
    @Order(1)
    void archivesWhileQueueIsDown() throws Exception {
        // With no broker listening, the connection is down, so the record can only reach the Derby
        // archive.
        Logger offline = new Logger(true, false);
        assertFalse(offline.getIbmConnection().isAlive());
        offline.logInformation("offline", RUN);
        try (Connection derby = new DerbyConnection().getConnection()) {
            // The archive keeps the whole JSON text, so the marker is matched with LIKE inside it,
            // on the Derby connection rather than Oracle.
            assertTrue(eventually(derby, "SELECT COUNT(*) FROM tb_archive WHERE log_value LIKE ?", "%" + RUN + "%"));
        }
    }

    @Test
    @Order(2)
    void collectorEnsuresTablesOnceAndRestartsQuietly() throws Exception {
        new Logger(false, false);
        // A second client in the same schema gets its own tables too.
        try (Statement statement = OracleConnectionPool.getOracleConnectionInstance().connection.createStatement()) {
            // The second client's tables are dropped so that the count below measures only what
            // the following start creates.
            statement.execute("DROP TABLE IF EXISTS second_client_exp, second_client_inf");
        }
        // Reflection on the private static Properties switches client_name for one collector start
        // only; the next statement sets it back.
        Field settings = Configuration.class.getDeclaredField("properties");
        settings.setAccessible(true);
        ((Properties) settings.get(null)).setProperty("client_name", "second_client");
        new Logger(false, false);
        ((Properties) settings.get(null)).setProperty("client_name", "demo_client");
        // The dictionary keeps unquoted names in upper case, so SECOND_CLIENT_EXP and
        // SECOND_CLIENT_INF make the expected count of 2.
        long secondClientTables = count("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE ?", "SECOND_CLIENT_%");
        broker = QueueManager.start();
        // A restart after the tables exist must print nothing; quietly fails the test on any
        // output.
        Logger collector = quietly(() -> new Logger(false, false));
        assertTrue(collector.getIbmConnection().isAlive());
        assertEquals(2, secondClientTables);
        // Nothing is keyed by RUN yet: the archived record is information with the key offline.
        assertEquals(0, count("SELECT COUNT(*) FROM " + EXP + " WHERE log_key = ?", RUN));
    }

    @Test
    @Order(3)
    void laterStartForwardsTheArchive() throws Exception {
        // Starting a producer while the broker is up must forward the Derby row archived in the
        // first test.
        producer = quietly(() -> new Logger(true, true));
        assertTrue(eventually("SELECT COUNT(*) FROM " + INF + " WHERE log_key = 'offline' AND log_value = ?", RUN));
    }

    @Test
    @Order(4)
    void logInformationFillsAllColumnsOfInformationTable() throws Exception {
        producer.logInformation(RUN, "information");
        // The 14xx year fits a Persian-calendar date, as CalendarUtil gives for a fa locale; the
        // patterns also require ASCII digits.
        assertTrue(eventually("SELECT COUNT(*) FROM " + INF + " WHERE log_key = ? AND log_value = 'information'"
                + " AND REGEXP_LIKE(log_date, '^14[0-9]{2}/[0-9]{2}/[0-9]{2}$') AND REGEXP_LIKE(log_time, '^[0-9]{2}:[0-9]{2}:[0-9]{2}$')"
                + " AND log_client_name = 'demo_client' AND log_client_address = '127.0.0.1' AND id > 0", RUN));
    }

    @Test
    @Order(5)
    void logExceptionReachesExceptionTable() throws Exception {
        producer.logException(RUN, "exception");
        assertTrue(eventually("SELECT COUNT(*) FROM " + EXP + " WHERE log_key = ? AND log_value = 'exception'", RUN));
        // A record whose insert failed is stored once the table is back.
        try (Statement statement = OracleConnectionPool.getOracleConnectionInstance().connection.createStatement()) {
            // Renaming the table makes the collector's insert fail; finally restores the name even
            // if logging throws, and the later check shows the record still arrives.
            statement.execute("ALTER TABLE " + EXP + " RENAME TO " + EXP + "_off");
            try {
                producer.logException(RUN, "retried");
                Thread.sleep(3000);
            } finally {
                statement.execute("ALTER TABLE " + EXP + "_off RENAME TO " + EXP);
            }
        }
        assertTrue(eventually("SELECT COUNT(*) FROM " + EXP + " WHERE log_key = ? AND log_value = 'retried'", RUN));
        // A message from another client, with no charset property, keeps its non-ASCII text.
        String persian = "\u0633\u0644\u0627\u0645";
        // A plain ActiveMQ connection skips the stub factory's transformer, so the message carries
        // no JMS_IBM_Character_Set property.
        javax.jms.Connection plain = new ActiveMQConnectionFactory("tcp://" + Configuration.getProperty("server_address") + ":" + Configuration.getProperty("log_port")).createConnection();
        Session session = plain.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // Sent under another client name, yet this client's exception table must hold the value
        // character for character.
        session.createProducer(session.createQueue(Configuration.getProperty("log_queue"))).send(session.createTextMessage(
                producer.getObjectMapper().writeValueAsString(new Data(RUN, persian + RUN, "1405/09/24", "12:00:00", "other_client", "127.0.0.2", LogType.EXCEPTION))));
        plain.close();
        assertTrue(eventually("SELECT COUNT(*) FROM " + EXP + " WHERE log_value = ?", persian + RUN));
    }

    @Test
    @Order(6)
    void produceArrivesOnConsumerConnection() throws Exception {
        producer.produce(RUN);
        // receive returns null after ten seconds without a message, and getText would then throw
        // NullPointerException.
        TextMessage message = (TextMessage) producer.getConsumerConnection().getJavaMQConnectivity().getConsumer().receive(10000);
        assertEquals(RUN, message.getText());
        // Set by the stub factory's producer transformer from CCSID 1208.
        assertEquals("UTF-8", message.getStringProperty("JMS_IBM_Character_Set"));
    }

    @Test
    @Order(7)
    void unstorableRecordsAreStoredNowhere() throws Exception {
        // A second producing connection straight onto the log queue lets the test inject a message
        // that is not Data JSON.
        IBMConnection logQueue = new IBMConnection(true, Configuration.getProperty("log_queue"), Configuration.getProperty("queue_manager"), Configuration.getProperty("log_channel"), Integer.valueOf(Configuration.getProperty("log_port")), Configuration.getProperty("server_address"));
        Session session = logQueue.getJavaMQConnectivity().getSession();
        logQueue.getJavaMQConnectivity().getProducer().send(session.createTextMessage("no Data JSON"));
        // An empty key must not be stored; the 'after' row shows the collector kept going past
        // both bad records.
        producer.logException("", RUN);
        producer.logException(RUN, "after");
        assertTrue(eventually("SELECT COUNT(*) FROM " + EXP + " WHERE log_key = ? AND log_value = 'after'", RUN));
        assertEquals(0, count("SELECT COUNT(*) FROM " + EXP + " WHERE log_value = ?", RUN));
    }

    @Test
    @Order(8)
    void terminateEndsIdleLoopAndFailedSendStaysQueued() throws Exception {
        IBMConnection appQueue = new IBMConnection(true, Configuration.getProperty("app_queue"), Configuration.getProperty("queue_manager"), Configuration.getProperty("app_channel"), Integer.valueOf(Configuration.getProperty("app_port")), Configuration.getProperty("server_address"));
        IBMProducer ibmProducer = new IBMProducer(appQueue);
        Thread loop = new Thread(ibmProducer);
        loop.start();
        // Closing the connection under the running loop makes its send fail.
        appQueue.getJavaMQConnectivity().getConnection().close();
        ibmProducer.addMessage(RUN);
        // Half a second gives the loop time to try sending; the failed message must still be at
        // the head with length 1.
        Thread.sleep(500);
        assertEquals(RUN, ibmProducer.getMessages().peek());
        assertEquals(1, ibmProducer.getMessagesLength().get());
        ibmProducer.terminate();
        // join waits at most five seconds, and isAlive then shows whether terminate ended the idle
        // loop.
        loop.join(5000);
        assertFalse(loop.isAlive());
    }

    /** Builds a Logger, checking that its start printed nothing. */
    private static Logger quietly(Supplier<Logger> start) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Only output printed during construction is captured; anything threads print later goes
        // to the restored stream.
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
                // COUNT(*) always returns exactly one row, so next is not checked.
                resultSet.next();
                return resultSet.getLong(1);
            }
        }
    }

    private static boolean eventually(String sql, String parameter) throws Exception {
        return eventually(OracleConnectionPool.getOracleConnectionInstance().connection, sql, parameter);
    }

    /** Waits up to 30 seconds for the query to count exactly one row. */
    private static boolean eventually(Connection connection, String sql, String parameter) throws Exception {
        for (int i = 0; i < 300; i++) {
            // Exactly one is required, so a record stored twice also fails: with 300 tries at 100
            // ms apart, the helper keeps returning false.
            if (count(connection, sql, parameter) == 1) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}

/*
 * Sets up one of two logging roles around IBM MQ. In producer mode it ensures the local Derby
 * table tb_archive exists and starts WriteToDerby on the shared pool. If the log queue is
 * reachable, it also starts a ReadFromDerby task that is given a running IBMProducer. In that mode
 * logInformation and logException build Data records, serialize them to JSON and pass them to
 * writeToDerby. In consumer mode it ensures the client's two Oracle tables exist and registers an
 * IBMConsumer on the log queue, which inserts each delivered record. Either mode can also open
 * connections to the application queue, and produce sends through the producer one.
 */
package net.fenvedex.collector;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Locale;

import net.fenvedex.collector.adapter.IBMConnection;
import net.fenvedex.collector.adapter.IBMConsumer;
import net.fenvedex.collector.adapter.IBMProducer;
import net.fenvedex.collector.model.DerbyConnection;
import net.fenvedex.collector.model.LogType;
import net.fenvedex.collector.model.OracleConnectionPool;
import net.fenvedex.collector.model.ReadFromDerby;
import net.fenvedex.collector.model.WriteToDerby;
import net.fenvedex.collector.model.entity.Data;
import net.fenvedex.collector.util.CalendarUtil;
import net.fenvedex.collector.util.Configuration;
import net.fenvedex.collector.util.ThreadPoolManager;

public class Logger {
    private boolean isProducer = false;
    /**
     * Log-queue connection, opened as producer or consumer to match isProducer; if setup hit a
     * JMSException its isAlive is false and it carries no JMS objects.
     */
    private IBMConnection ibmConnection = null;
    private IBMConnection producerConnection = null;
    private IBMConnection consumerConnection = null;
    /**
     * Stays null unless extraConnection was true and the application producer connection came up.
     */
    private IBMProducer applicationProducer = null ;
    /**
     * One mapper serializes Data in addRecordToArchive and is also handed to WriteToDerby and
     * IBMConsumer at construction.
     */
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Set only in producer mode, and only if the Derby table step before it did not throw.
     */
    private WriteToDerby writeToDerby = null;
    /**
     * The result sets are held in fields so the finally blocks can close them after the try that
     * opened them.
     */
    private ResultSet derbyRs;
    private ResultSet oracleRsException;
    private ResultSet oracleRsInformation;
    /**
     * All setup happens here, and most failures are printed and swallowed, so a Logger can exist
     * half set up rather than failing to construct.
     */
    public Logger(boolean isProducer , boolean extraConnection){
        this.isProducer = isProducer;
        // log_port is parsed outside any try, so a missing or non-numeric value throws
        // NumberFormatException out of the constructor.
        ibmConnection = new IBMConnection(isProducer , Configuration.getProperty("log_queue"),Configuration.getProperty("queue_manager"),Configuration.getProperty("log_channel"),Integer.valueOf(Configuration.getProperty("log_port")),Configuration.getProperty("server_address"));
        if (isProducer){
            try{
                // The archive table is ensured on a fresh Derby connection before the writer task
                // is started.
                initArchiveDatabase((new DerbyConnection()).getConnection());
                writeToDerby = new WriteToDerby(objectMapper);
                ThreadPoolManager.executors.execute(writeToDerby);
                // When the log queue is down, neither an IBMProducer nor ReadFromDerby is started
                // for this instance.
                if (ibmConnection.isAlive()){
                    // createProducer has already submitted the producer to the pool by the time
                    // ReadFromDerby receives it.
                    ThreadPoolManager.executors.execute(new ReadFromDerby(createProducer(ibmConnection)));
                }
            }catch (Exception e){
                // Any exception from the steps above, including the Derby ones, skips the
                // remaining producer-side steps.
                System.out.println("Producer Not Ready");
            }
        }else{
            try {
                // The Oracle tables are ensured before the listener is registered, so inserts made
                // in onMessage find their tables.
                initOracleDatabase(OracleConnectionPool.getOracleConnectionInstance().connection);
                if (ibmConnection.isAlive()){
                    // The instance is not stored; it works through the listener registration its
                    // constructor makes. If it fails, it throws IllegalStateException, and the
                    // catch below prints "Consumer Not Ready".
                    new IBMConsumer(objectMapper , this.ibmConnection.getJavaMQConnectivity().getConsumer() , this.ibmConnection.getJavaMQConnectivity().getSession());

                    // When created from main this thread is not a daemon, so its endless loop
                    // keeps the JVM running after main returns while the listener handles
                    // messages.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (true){

                            }
                        }
                    });
                    thread.start();

                }
            }catch (Exception e){
                System.out.println("Consumer Not Ready");
            }
        }

        // Runs in both modes and does not depend on whether the log-queue setup succeeded.
        if (extraConnection){
            try{
                // app_port is parsed inside this try, so a bad value is only printed here.
                producerConnection = new IBMConnection(true , Configuration.getProperty("app_queue"),Configuration.getProperty("queue_manager"), Configuration.getProperty("app_channel"), Integer.valueOf(Configuration.getProperty("app_port")), Configuration.getProperty("server_address"));
                consumerConnection = new IBMConnection(false , Configuration.getProperty("app_queue"),Configuration.getProperty("queue_manager"), Configuration.getProperty("app_channel"), Integer.valueOf(Configuration.getProperty("app_port")), Configuration.getProperty("server_address"));
                // Only the producer side is checked; consumerConnection is kept whatever its
                // state.
                if(producerConnection.isAlive()){
                    applicationProducer = new IBMProducer(producerConnection);
                    ThreadPoolManager.executors.execute(applicationProducer);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the collector service.
     */
    public static void main(String[] args) {
        // Starts consumer mode without application-queue connections; the main thread has nothing
        // else to do.
        new Logger(false, false);
    }

    /**
     * The producer is submitted to the pool before it is returned, so its loop is already waiting
     * for messages; anything added before a pool thread picks it up stays queued.
     */
    private IBMProducer createProducer(IBMConnection ibmConnection ) throws Exception {
        final IBMProducer ibmProducer = new IBMProducer(ibmConnection);
        ThreadPoolManager.executors.execute(ibmProducer);
        return ibmProducer;
    }


    /**
     * Requires extraConnection and a live application producer connection; otherwise
     * applicationProducer is null and this call throws NullPointerException.
     */
    public void produce(String message){
        // This only queues the message and wakes the producer loop; the send happens later on the
        // producer's pool thread.
        applicationProducer.addMessage(message);
    }

    private void initArchiveDatabase(Connection derbyConnection){
        try {
            DatabaseMetaData dbmd = derbyConnection.getMetaData();
            String[] table = {"TABLE"};
            // Derby stores the unquoted name tb_archive as TB_ARCHIVE, so the metadata lookup has
            // to use the uppercase form.
            derbyRs = dbmd.getTables(null, null, "TB_ARCHIVE", table);
            // An empty result means the table is missing, and only then is it created; ids then
            // run 1, 2, 3 and so on.
            if (!derbyRs.next()) {
                String sql = "CREATE TABLE tb_archive (id INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),log_value VARCHAR(4000) NOT NULL)";
                Statement statement = derbyConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                statement.executeUpdate(sql);
                statement.close();
            }
        }catch (Exception e){
            // Failures are printed, not thrown, so the producer setup continues even without the
            // table.
            System.out.println(e.getMessage());
        }finally {
            try{
                derbyRs.close();
            }catch (SQLException ex2){
                System.out.println("Could not close query");
            }
        }
    }

    /**
     * Ensures the two per-client tables exist: with client_name "x" they are x_exp and x_inf, with
     * the same columns. Their ids come from SEQ_LOG at insert time. Each primary key is named after
     * its table, because constraint names must be unique within the schema.
     */
    private void initOracleDatabase(Connection oracleConnection){
        // These postfixes must match the ones IBMConsumer uses when it builds its insert table
        // name.
        final String postfixException = "_exp";
        final String postfixInformation = "_inf";
        DatabaseMetaData dbmd = null;
        try {
            dbmd = oracleConnection.getMetaData();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
        String[] table = {"TABLE"};
        try{
            // Oracle stores unquoted identifiers in uppercase, so the lookup uppercases the name;
            // for example, client_name "x" is looked up as X_EXP.
            oracleRsException = dbmd.getTables(null, null, (Configuration.getProperty("client_name")+postfixException).toUpperCase(), table);
            if(!oracleRsException.next()){
                Statement stmt = oracleConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                // The name is unquoted in the DDL, so Oracle stores it uppercase as well, matching
                // the lookup above. The column list matches the one IBMConsumer inserts.
                String sql = "CREATE TABLE "+Configuration.getProperty("client_name")+postfixException+" (id number(19) NOT NULL"
                        + ", log_key VARCHAR2(1000 CHAR) NOT NULL, log_value VARCHAR2(4000 CHAR) NOT NULL, log_date VARCHAR2(100 CHAR) NOT NULL"
                        + ", log_time VARCHAR2(100 CHAR) NOT NULL, log_client_name VARCHAR2(1000 CHAR) NOT NULL" +
                        ",log_client_address VARCHAR2(100 CHAR) NOT NULL" +
                        ", CONSTRAINT "+Configuration.getProperty("client_name")+postfixException+"_pk PRIMARY KEY (id))";
                stmt.executeUpdate(sql);
                stmt.close();
            }
        }catch (Exception e){
            System.out.println(e.getMessage());
        }finally{
            try{
                oracleRsException.close();
            }catch (SQLException ex2){
                System.out.println("Could not close query");
            }
        }

        // This block has its own try, so the _inf table is still ensured when the _exp step
        // failed.
        try{
            oracleRsInformation = dbmd.getTables(null, null, (Configuration.getProperty("client_name")+postfixInformation).toUpperCase(), table);
            if(!oracleRsInformation.next()){
                Statement stmt = oracleConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                String sql = "CREATE TABLE "+Configuration.getProperty("client_name")+postfixInformation+" (id number(19) NOT NULL"
                        + ", log_key VARCHAR2(1000 CHAR) NOT NULL, log_value VARCHAR2(4000 CHAR) NOT NULL, log_date VARCHAR2(100 CHAR) NOT NULL"
                        + ", log_time VARCHAR2(100 CHAR) NOT NULL, log_client_name VARCHAR2(1000 CHAR) NOT NULL" +
                        ",log_client_address VARCHAR2(100 CHAR) NOT NULL" +
                        ", CONSTRAINT "+Configuration.getProperty("client_name")+postfixInformation+"_pk PRIMARY KEY (id))";
                stmt.executeUpdate(sql);
                stmt.close();
            }
        }catch (Exception e){
            System.out.println(e.getMessage());
        }finally{
            try{
                oracleRsInformation.close();
            }catch (SQLException ex2){
                System.out.println("Could not close query");
            }
        }
    }

    /**
     * Any failure is printed here, including serialization errors and a null writeToDerby outside
     * producer mode.
     */
    private void addRecordToArchive(Data data){
        try {
            writeToDerby.addData(objectMapper.writeValueAsString(data));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The date and time come from the same instant, so the two fields cannot straddle midnight.
     */
    public void logInformation(String key , String value){
        try{
            Date now = new Date();
            Locale locale = new Locale("fa");
            String date = CalendarUtil.getEnglishDateString(CalendarUtil.getDateWithoutTime(now, locale));
            String time = CalendarUtil.getEnglishDateString(CalendarUtil.getTimeWithoutDate(now, locale));
            // Client name and address are read from Configuration on every call.
            addRecordToArchive(new Data(key , value , date , time , Configuration.getProperty("client_name"),Configuration.getProperty("client_address") , LogType.INFORMATION));
        }catch (Exception e){
            System.out.println(e.getMessage());
        }
    }

    /**
     * Builds the record the same way as logInformation, but tags it as LogType.EXCEPTION.
     */
    public void logException(String key , String value){
        try{
            Date now = new Date();
            Locale locale = new Locale("fa");
            String date = CalendarUtil.getEnglishDateString(CalendarUtil.getDateWithoutTime(now, locale));
            String time = CalendarUtil.getEnglishDateString(CalendarUtil.getTimeWithoutDate(now, locale));
            addRecordToArchive(new Data(key , value , date , time , Configuration.getProperty("client_name"),Configuration.getProperty("client_address"),LogType.EXCEPTION));
        }catch (Exception e){
            System.out.println(e.getMessage());
        }
    }

    public IBMConnection getIbmConnection() {
        return ibmConnection;
    }

    /**
     * Replacing the connection does not affect the producer, consumer or tasks already built from
     * the old one.
     */
    public void setIbmConnection(IBMConnection ibmConnection) {
        this.ibmConnection = ibmConnection;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    /**
     * Only later addRecordToArchive calls use the new mapper; WriteToDerby and IBMConsumer keep
     * the one they were given.
     */
    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public IBMConnection getProducerConnection() {
        return producerConnection;
    }

    /**
     * Null unless extraConnection was true; its isAlive may be false.
     */
    public IBMConnection getConsumerConnection() {
        return consumerConnection;
    }
}

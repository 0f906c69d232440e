package net.fenvedex.collector.adapter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;

import net.fenvedex.collector.model.OracleConnectionPool;
import net.fenvedex.collector.model.entity.Data;
import net.fenvedex.collector.util.Configuration;

/**
 * Listener that stores each JSON log message from the queue as a row in the client's Oracle table.
 */
public class IBMConsumer implements MessageListener {
    private Connection connection;
    private ObjectMapper objectMapper;
    MessageConsumer messageConsumer;
    private Session session;
    private Statement statement = null;
    private final String postfixException = "_exp";
    private final String postfixInformation = "_inf";
    public IBMConsumer(ObjectMapper objectMapper , MessageConsumer messageConsumer , Session session) {
        try{
            this.objectMapper = objectMapper;
            connection = OracleConnectionPool.getOracleConnectionInstance().connection;
            statement = connection.createStatement();
            this.messageConsumer = messageConsumer;
            this.session = session;
            // The listener is set last, so onMessage never runs with the mapper or connection
            // unset. If an earlier step throws, no listener is registered and the caller gets the
            // failure.
            this.messageConsumer.setMessageListener(this);
        }catch (Exception e){
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onMessage(Message message) {
        try {
            if (message != null && message instanceof TextMessage) {
                // getText already decodes the body with the message's own charset.
                String content = ((TextMessage) message).getText();
                Data data = objectMapper.readValue(content,Data.class);
                // "1" goes to _exp and "2" to _inf; any other value is neither stored nor
                // acknowledged. Acknowledgement follows a successful insert, and under
                // CLIENT_ACKNOWLEDGE it also covers earlier messages delivered in the session;
                // a failed message is therefore recovered below and delivered again.
                switch (data.getLogType().getValue()){
                    case "1" :{
                        insertRecord(postfixException, data);
                        message.acknowledge();
                    }break;
                    case "2" :{
                        insertRecord(postfixInformation, data);
                        message.acknowledge();
                    }break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                session.recover();
            } catch (JMSException ex) {
                ex.printStackTrace();
            }
        }
    }

    // Inserts the log record into the client's table with the given postfix; values are bound as parameters
    private void insertRecord(String postfix, Data data) throws SQLException {
        // Both tables draw ids from SEQ_LOG, so an id is unique across them.
        try (PreparedStatement insert = connection.prepareStatement("insert into "+ Configuration.getProperty("client_name")+postfix+" (id,log_key,log_value,log_date,log_time,log_client_name,log_client_address) values (SEQ_LOG.NEXTVAL,?,?,?,?,?,?)")) {
            insert.setString(1, data.getKey());
            insert.setString(2, data.getValue());
            insert.setString(3, data.getDate());
            insert.setString(4, data.getTime());
            insert.setString(5, data.getClientName());
            insert.setString(6, data.getClientAddress());
            insert.executeUpdate();
        }
    }
}

/*
 * Runs the library once as a producer: logs the command-line key and value as information and as
 * an exception, then, only when the app queue connection is up, sends a text and prints what the
 * consumer connection receives within five seconds.
 */
import javax.jms.TextMessage;

import net.fenvedex.collector.Logger;

/**
 * Producer example: logs the key and value given on the command line as information and as an
 * exception, and sends a text on app_queue that its own consumer connection receives.
 */
public class ProducerExample {

    public static void main(String[] args) throws Exception {
        Logger logger = new Logger(true, true);
        // Needs at least two arguments; with fewer, args[1] throws ArrayIndexOutOfBoundsException
        // before anything is logged.
        logger.logInformation(args[0], args[1]);
        logger.logException(args[0], args[1]);
        // Time for the archive to be written and forwarded to the log queue.
        Thread.sleep(3000);
        // produce needs the app_queue connection, which is down while the queue manager is.
        if (logger.getProducerConnection().isAlive()) {
            logger.produce("hello from the producer example");
            System.out.println(((TextMessage) logger.getConsumerConnection().getJavaMQConnectivity().getConsumer().receive(5000)).getText());
        }
        System.exit(0);
    }
}

/*
 * Supplies pooled connections to the mobile auth server for an Apache Commons Pool. Every
 * connection is built on the one shared EventLoopGroup and opened with the host, port, timeout,
 * game code and API key fixed at construction. The pool wraps each new connection in a
 * DefaultPooledObject and checks it with validateObject, which sends a ping. It passes the
 * connection to destroyObject once it is rejected or evicted.
 */
package net.zalvovan.mobileauth.handler;

import io.netty.channel.EventLoopGroup;

import net.zalvovan.mobileauth.api.MobileAuthException;
import net.zalvovan.mobileauth.api.MobileAuthTimeoutException;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileAuthConnectionFactory extends BasePooledObjectFactory<MobileAuthConnection> {
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private EventLoopGroup workerGroup;
    private String host;
    private Integer port;
    private String gameCode;
    private String apiKey;
    private int connectionTimeout;

    public MobileAuthConnectionFactory(EventLoopGroup workerGroup, String host, int port, int connectionTimeout, String gameCode, String apiKey) {
        this.workerGroup = workerGroup;
        this.host = host;
        this.port = port;
        this.gameCode = gameCode;
        this.apiKey = apiKey;

        this.connectionTimeout = connectionTimeout;

    }

    @Override
    public MobileAuthConnection create() {
        // The connection is opened inside create, so a connection handed to the pool has already
        // been through connect.
        MobileAuthConnection connection = new MobileAuthConnection(this.workerGroup);

        try {
            connection.connect(host, port, connectionTimeout, gameCode, apiKey);
        } catch (MobileAuthException e) {
            // A connect failure is not rethrown; null is returned in place of a connection.
            return null;
        }

        return connection;
    }

    @Override
    public PooledObject<MobileAuthConnection> wrap(MobileAuthConnection connection) {
        return new DefaultPooledObject<>(connection);
    }

    @Override
    public void passivateObject(PooledObject<MobileAuthConnection> pooledObject) {

    }

    @Override
    public void destroyObject(PooledObject<MobileAuthConnection> pooledObject) {
        logger.info("@@ Destroy Connection");
        MobileAuthConnection connection = pooledObject.getObject();
        connection.destroy();
    }

    @Override
    public boolean validateObject(PooledObject<MobileAuthConnection> pooledObject) {
        try {
            return pooledObject.getObject().ping();
        } catch (MobileAuthTimeoutException e) {
            logger.info("Failed to validate MobileAuthConnection : caused by {}", e.getMessage());
        } catch (MobileAuthException e) {
            logger.info("Failed to validate MobileAuthConnection : caused by {}", e.getMessage());
        }

        return false;
    }
}

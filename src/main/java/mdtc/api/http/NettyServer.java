/*
 * Listens on a socket address and turns each inbound byte stream into deserialized objects that
 * are passed to one shared node proxy. Every accepted connection gets its own pipeline of an
 * ObjectDecoder, limited both in frame size and in which classes it will load, followed by a
 * NettyServerHandler bound to the proxy. start binds and blocks until the bind completes. stop
 * closes the listening channel and shuts down both thread groups.
 */
package mdtc.api.http;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.serialization.ClassResolver;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.net.InetSocketAddress;

import mdtc.api.transaction.message.IMessage;
import mdtc.conf.ConfHandler;
import mdtc.impl.APIFactory;
import mdtc.impl.proxy.AbstractNodeProxy;
import mdtc.impl.proxy.INodeProxy;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * A server can receive message one by one from NettyClient.
 *
 */
public class NettyServer {
	private static final Logger logger = LogManager.getLogger(NettyServer.class);
	
	private ChannelFuture f;
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;
	private final INodeProxy serverProxy;

	/** Largest serialized message a peer may send, in bytes */
	private static final int MAX_OBJECT_SIZE = 16 * 1024 * 1024;

	/** Messages are mdtc classes built of JDK types; a stream naming any other class is refused */
	private static final ClassResolver MESSAGE_CLASSES = new ClassResolver() {
		// Names that pass the check are delegated to Netty's resolver with class caching turned
		// off.
		private final ClassResolver resolver = ClassResolvers.cacheDisabled(null);

		@Override
		public Class<?> resolve(String className) throws ClassNotFoundException {
			// Strips leading array brackets and an optional L so arrays are checked by their
			// element type: "[Lmdtc.X;" becomes "mdtc.X;" and is accepted, and "[[I" becomes "I",
			// which differs from the input and is one character long, so primitive arrays pass. A
			// bare "I" or "org.example.Bar" is refused.
			String name = className.replaceFirst("^\\[+L?", "");
			if (name.startsWith("mdtc.") || name.startsWith("java.") || !name.equals(className) && name.length() == 1) {
				return resolver.resolve(className);
			}
			throw new SecurityException("Refused to deserialize " + className);
		}
	};
	
	public NettyServer(INodeProxy serverProxy) {
        this.serverProxy = serverProxy;
	}
	
	public void start(final InetSocketAddress addr) {
		bossGroup = new NioEventLoopGroup(1); // 1 for listening for and accepting new connections
		workerGroup = new NioEventLoopGroup();
		ServerBootstrap b = new ServerBootstrap();
		b.group(bossGroup, workerGroup)
		.channel(NioServerSocketChannel.class)
		.childOption(ChannelOption.SO_KEEPALIVE, true)
		.childOption(ChannelOption.TCP_NODELAY, true)
		.handler(new LoggingHandler(LogLevel.TRACE))
            .childHandler(new ChannelInitializer<SocketChannel>() {
		    	@Override
		        public void initChannel(SocketChannel ch) {
					ChannelPipeline p = ch.pipeline();
		            // ObjectDecoder is to receives the object from client side ObjectEncoder
					p.addLast(null, new ObjectDecoder(MAX_OBJECT_SIZE, MESSAGE_CLASSES));
					// The handler name is built from the listening address, so every connection's
					// handler carries the same name, which channelActive logs.
					p.addLast("Channel-" +addr.getHostName()+ ":" + addr.getPort(), new NettyServerHandler(serverProxy));
		    	}
        	});
		
		// Bind and start to accept incoming connections
		f = b.bind(addr.getAddress(), addr.getPort()); 
		
		// wait for the bind to complete.
		f.syncUninterruptibly();
		logger.info("Netty server is started on " + addr.getAddress() + ":" +addr.getPort());
	}
	
	public void stop(){
		// The listening channel is closed first so no new connections are accepted while the
		// worker and boss groups shut down.
		if (f != null) {
			f.channel().close();
		}
		workerGroup.shutdownGracefully();
		bossGroup.shutdownGracefully();
		logger.info("Netty server is stopped");
	}
	
	// For class testing.
	public static void main(String[] args) throws InterruptedException {
		ConfHandler.setConfPath(args);
		
		final NettyServer server = new NettyServer(new AbstractNodeProxy() {
			@Override
			public void onReceived(IMessage message) {
				logger.info("Received message: " + message);
			}
		});
		
		Runtime.getRuntime().addShutdownHook(new Thread(){
			@Override
			public void run() {
				server.stop();
			}
		});
		
		server.start(APIFactory.getCoordinatorID().getAddress());
		// Blocks the main thread indefinitely; the process ends through the shutdown hook, which
		// stops the server.
		Thread.currentThread().join();
	}
}

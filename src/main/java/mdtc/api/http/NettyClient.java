/*
 * Opens one TCP connection to a single node and writes serialized message objects to it, with a
 * standalone main that sends sample messages to the coordinator. start builds a Netty bootstrap
 * whose pipeline puts an ObjectEncoder ahead of a NettyClientHandler, connects, and blocks until
 * the connection is up. send and sendNumebr then delegate to that handler, and stop closes the
 * channel and its event loop. start must finish before any send, since the handler only exists
 * once the channel is initialised.
 */
package mdtc.api.http;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.serialization.ObjectEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.util.List;
import java.util.Map;
import java.util.Random;

import mdtc.api.transaction.data.IsolationLevel;
import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.data.TID;
import mdtc.api.transaction.data.TItem;
import mdtc.api.transaction.data.TItems;
import mdtc.api.transaction.data.TransactionRequest;
import mdtc.api.transaction.message.CQLPrepareMessage;
import mdtc.api.transaction.message.HBMessage;
import mdtc.api.transaction.message.IMessage;
import mdtc.api.transaction.message.MajorityVoteMessage;
import mdtc.api.transaction.message.ReadonlyTxnMessage;
import mdtc.api.transaction.message.ViewInitMessage;
import mdtc.conf.ConfHandler;
import mdtc.impl.APIFactory;
import mdtc.impl.transaction.Transaction;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * A client can send message to NettyServer
 *
 */
public class NettyClient {
	private static final Logger logger = LogManager.getLogger(NettyClient.class);
	
	/**
	 * Created in start and shut down in stop; runs the I/O for the single client channel.
	 */
	private EventLoopGroup group;
	private Bootstrap b;
	private ChannelFuture f;
	/**
	 * Assigned inside initChannel, which runs when the channel registers during connect, so it is
	 * set once start returns and is null before that.
	 */
	private NettyClientHandler handler;
	
	private final NodeID serverID;
	
	public NettyClient(NodeID serverID) {
        this.serverID = serverID;
	}
	
	public void start() {
		group = new NioEventLoopGroup();
		b = new Bootstrap();
		b.group(group)
		.channel(NioSocketChannel.class)
		.handler(new LoggingHandler(LogLevel.DEBUG))
		.option(ChannelOption.TCP_NODELAY, true)
		.option(ChannelOption.SO_KEEPALIVE, true)
            .handler(new ChannelInitializer<SocketChannel>() {
		    	@Override
		        protected void initChannel(SocketChannel ch) throws Exception {
		            handler = new NettyClientHandler();
		            ChannelPipeline p = ch.pipeline();
                    // ObjectEncoder is to send the object to ObjectDecoder in server side
		            p.addLast(null, new ObjectEncoder());
		            p.addLast(handler);
		    	}
        	});
		
		// Host and port come from the node's socket address; syncUninterruptibly blocks the caller
		// until the connection succeeds and rethrows the failure cause if it does not.
		f = b.connect(serverID.getAddress().getAddress(), serverID.getAddress().getPort());
		f.syncUninterruptibly();
		logger.info("Netty client is started and connected to " + serverID);
	}
	
	public void sendNumebr(Integer num) {
		handler.send(num);
	}
	
	public void send(IMessage message) {
		logger.debug("Sending " + message);
		// With debug logging on, each write gets a listener that logs whether it succeeded;
		// otherwise the write is fire-and-forget, and failures that happen after the call are not
		// reported here.
		if (logger.isDebugEnabled()) {
			handler.sendWithCallback(message);
		}
		else {
			handler.send(message);
		}
	}
	
	public void stop() {
		// Closes the channel before shutting down the event loop that serves it.
		f.channel().close();
		group.shutdownGracefully();
		logger.info("Netty client is stopped");
	}

	public static void main(String[] args) throws InterruptedException {
		ConfHandler.setConfPath(args);
		final NettyClient client = new NettyClient(APIFactory.getCoordinatorID());
		
		Runtime.getRuntime().addShutdownHook(new Thread(){
			@Override
			public void run() {
				client.stop();
			}
		});

		client.start();
		List<IMessage> messages = buildMessages();
		Random r = new Random();
		// Loops until the process is killed; each pass picks one of the six prebuilt messages
		// uniformly at random and pauses 2 ms, so at most about 500 sends per second.
		while (true) {
			client.send(messages.get(r.nextInt(messages.size())));
			Thread.sleep(2);
		}
	}
	
	/**
	 * Six sample messages from the local node to the coordinator, including two long CQL prepare
	 * strings and transactions built by createTxn.
	 */
	private static List<IMessage> buildMessages() {
		List<IMessage> messages = Lists.newArrayList();
		NodeID sender = APIFactory.getLocalNodeID();
		NodeID receiver = APIFactory.getCoordinatorID();
		messages.add(new HBMessage(sender, receiver));
		messages.add(new CQLPrepareMessage(sender, receiver, "This is 1st test CQL prepare message blabla for test large length of Json .... ABCDEFGHI"
				+ " ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI Hello world CQL request "
				+ "Echo hello this is just test allalalall bckdfdkasfjkasf ieeere llls epppls"));
		messages.add(new MajorityVoteMessage(sender, receiver, createTxn(1)));
		messages.add(new ReadonlyTxnMessage(sender, receiver, createTxn(10)));
		messages.add(new ViewInitMessage(10L, sender, receiver));
		messages.add(new CQLPrepareMessage(sender, receiver, "This is 2nd test CQL prepare message blabla for test large length of Json .... kdsfas; idfakl***4 "
				+ "dfsafdsafsa  dksfaksfai skdfk alkasflk la fdsiisdoosfss aF dsfas worldsfsd Cfdsafas  est Echo2 illksdfa hello quit exit allalalall bckdfdkasfjkasf ieeere llls epppls"));
		return messages;
	}
	
	/**
	 * Builds a transaction whose only item is a single read keyed by one fixed node, which also
	 * serves as the node list and the last constructor argument; only the id string varies between
	 * calls.
	 */
	public static Transaction createTxn(int id) {
		NodeID server = new NodeID("0", "192.168.0.14", 8001);
		List<TItem> items1 = Lists.newArrayList(new TItem("tpcc", "test", TransactionRequest.Operation.Read));
		Map<NodeID, List<TItem>> map1 = Maps.newConcurrentMap();
		map1.put(server, items1);
		TItems item1 = new TItems(map1, Lists.newArrayList(server));
		return new Transaction(new TID(String.valueOf(id), 0, 0), item1, IsolationLevel.OneCopySerilizible, server);
	}
}

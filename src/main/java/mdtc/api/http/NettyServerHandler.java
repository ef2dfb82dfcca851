/*
 * Hands each decoded object on an accepted connection to the node proxy as an IMessage, and logs
 * when a connection becomes active.
 */
package mdtc.api.http;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import mdtc.api.transaction.message.IMessage;
import mdtc.impl.proxy.INodeProxy;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class NettyServerHandler extends ChannelHandlerAdapter {
	private static final Logger logger = LogManager.getLogger(NettyServerHandler.class);
	private final INodeProxy serverProxy;
	
	public NettyServerHandler(INodeProxy serverProxy) {
		this.serverProxy = serverProxy;
	}

	@Override
	 public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		try {
			IMessage message = (IMessage) msg;
			// Runs on the channel's event-loop thread, so a slow onReceived delays further reads
			// on this connection; the release in finally does nothing for decoded objects that are
			// not reference-counted.
			serverProxy.onReceived(message);
        } finally {
            ReferenceCountUtil.release(msg);
        }
    }
	
	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) {
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) {
		logger.info(ctx.name() + " is active");
	}
}

/*
 * Holds the pipeline context of the client channel and writes messages through it, either without
 * feedback or with a listener that logs the outcome.
 */
package mdtc.api.http;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

import mdtc.api.transaction.message.IMessage;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class NettyClientHandler extends ChannelHandlerAdapter {
	private static final Logger logger = LogManager.getLogger(NettyClientHandler.class);
	private ChannelHandlerContext ctx;

    /**
     * Captured when the handler joins the pipeline; every send method writes through this context,
     * so calling one earlier fails on a null context.
     */
    public void handlerAdded(ChannelHandlerContext ctx) {
        this.ctx = ctx;
    }

    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
    	logger.error("Exception caught ", cause);
        cause.printStackTrace();
    }
    
    /**
     * Exceptions thrown synchronously by the write are caught and logged, with a hint if the
     * context or the message was null.
     */
    public void send(IMessage message) {
    	try {
			ctx.writeAndFlush(message);
    	}
    	catch (Exception e) {
    		if (ctx == null) {
    			logger.error("Null ctx");
    		}
    		if (message == null) {
    			logger.error("Null message");
    		}
    		e.printStackTrace();
    	}
    }
    
    public void sendWithCallback(final IMessage message) {
    	ctx.writeAndFlush(message).addListener(new ChannelFutureListener() {

			@Override
			public void operationComplete(ChannelFuture future) {
				if (future.isSuccess()) {
					logger.info("Sent message " + message);
				}
				else {
					logger.error("Failed send message " + message, future.cause());
				}
			}
    	});
    }
    
    public void send(Integer num) {
    	ctx.writeAndFlush(num);
    }
}

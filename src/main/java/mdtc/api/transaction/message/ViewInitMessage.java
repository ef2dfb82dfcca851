/*
 * Announces a view start value from sender to receiver under the InitView type. The type is set in
 * the constructor, and nothing in the class changes any field afterwards.
 */
package mdtc.api.transaction.message;

import java.io.Serializable;

import mdtc.api.transaction.data.NodeID;

public class ViewInitMessage implements IMessage, Serializable {

    /**
     * Fixing this id keeps serialized instances compatible across compatible class edits, instead
     * of relying on a computed default.
     */
    private static final long serialVersionUID = -8309945269438164756L;
    private MessageType messageType;
    private long viewStart;
    private NodeID senderID;
    private NodeID receiverID;

    public ViewInitMessage(long viewStart, NodeID sender, NodeID receiver) {
        this.viewStart = viewStart;
        this.messageType = MessageType.InitView;
        this.senderID = sender;
        this.receiverID = receiver;
    }

    @Override
    public MessageType getMessageType() {
        return this.messageType;
    }

    @Override
    public NodeID getSenderID() {
        return this.senderID;
    }
    @Override
    public NodeID getReceiverID() {
        return this.receiverID;
    }
    
    public long getViewStart() {
        return this.viewStart;
    }

    public String toString() {
        // The view start appears as a plain number, e.g. "[InitView] viewStart=5 a->b".
        return "[" + this.getMessageType() + "] viewStart=" + this.viewStart + " " + this.senderID + "->" + this.receiverID;
    }
}

/*
 * Carries only a sender and a receiver, with no payload, under a type that starts as Register.
 * Setters allow the type and the addressing to be changed after construction.
 */
package mdtc.api.transaction.message;

import java.io.Serializable;

import mdtc.api.transaction.data.NodeID;

public class RegisterMessage implements IMessage, Serializable {

    private MessageType messageType;
    private NodeID senderID;
    private NodeID receiverID;

    public RegisterMessage(NodeID sender, NodeID receiver) {
        // Defaults to Register, and setType can replace it later. Both getMessageType and toString
        // read this field, so both reflect any such change.
        this.messageType = MessageType.Register;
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

    public void setType(MessageType type) {
        this.messageType = type;
    }

    public void setSenderID(NodeID senderID) {
        this.senderID = senderID;
    }

    public void setReceiverID(NodeID receiverID) {
        this.receiverID = receiverID;
    }

    public String toString() {
        return "[" + this.messageType + "] " + this.senderID + "->" + this.receiverID;
    }
}

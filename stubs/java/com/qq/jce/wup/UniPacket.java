/*
 * A small stand-in written for this project for an outside request/response packet library that
 * can't be had here. It carries named structs plus a header, and encodes them with plain Java
 * serialization; it does not speak the real wire format.
 */
package com.qq.jce.wup;

import com.qq.taf.jce.JceStruct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class UniPacket {
    private String encodeName = "";
    private int requestId = 0;
    private String servantName = "";
    private String funcName = "";
    private HashMap<String, JceStruct> structs = new HashMap<String, JceStruct>();

    public void setEncodeName(String encodeName) {
        this.encodeName = encodeName;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public void setServantName(String servantName) {
        this.servantName = servantName;
    }

    public void setFuncName(String funcName) {
        this.funcName = funcName;
    }

    public String getFuncName() {
        return funcName;
    }

    public void put(String name, JceStruct struct) {
        structs.put(name, struct);
    }

    /**
     * Writes the header fields and the named structs, in that order, with ObjectOutputStream.
     */
    public byte[] encode() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(encodeName);
            out.writeInt(requestId);
            out.writeObject(servantName);
            out.writeObject(funcName);
            out.writeObject(structs);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads what encode wrote and replaces this packet's fields with it. Bad or null bytes throw
     * IllegalArgumentException with the cause; the fields are then left as they were.
     */
    @SuppressWarnings("unchecked")
    public void decode(byte[] data) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            String newEncodeName = (String) in.readObject();
            int newRequestId = in.readInt();
            String newServantName = (String) in.readObject();
            String newFuncName = (String) in.readObject();
            HashMap<String, JceStruct> newStructs = (HashMap<String, JceStruct>) in.readObject();
            encodeName = newEncodeName;
            requestId = newRequestId;
            servantName = newServantName;
            funcName = newFuncName;
            structs = newStructs != null ? newStructs : new HashMap<String, JceStruct>();
        } catch (IOException | ClassNotFoundException | ClassCastException | NullPointerException e) {
            throw new IllegalArgumentException("cannot decode packet", e);
        }
    }

    /**
     * Returns the struct stored under name if it is an instance of the template's class, else
     * null. The template itself is not filled in.
     */
    @SuppressWarnings("unchecked")
    public <T> T getByClass(String name, T template) {
        Object value = structs.get(name);
        if (value != null && template != null && template.getClass().isInstance(value)) {
            return (T) value;
        }
        return null;
    }
}

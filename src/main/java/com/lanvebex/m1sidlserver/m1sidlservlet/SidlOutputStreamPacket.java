/*
 * Buffers the bytes written between open and close and cuts them into packets of at most
 * _maxPacketSize bytes. Each packet goes to the SidlTabPacket, which compresses and stores it.
 * write appends to a growable buffer, sends every whole packet that still leaves bytes behind, and
 * moves the leftover bytes to the front. close sends whatever remains and empties the buffer, so
 * the stream can be opened again. Calls must run open, then write, then close; a null packet table
 * marks the stream invalidated, and write and close then always throw.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATSidlException;

import java.io.IOException;

final class SidlOutputStreamPacket extends SidlOutputStream {
	private final static String _msgCatalog = "CATComSidlError";
	private final static String _msgId = "CATComSidl_151005";

	private boolean _open;
	private boolean _invalidated;
    private int _pos;
    private int _allocated;
    private byte[] _buffer;
    
    private SidlTabPacket _tabPacket;
    private int _maxPacketSize;
    
    public SidlOutputStreamPacket(SidlTabPacket tab_packet, int maxPacketSize)
	{
        _tabPacket = tab_packet;
        _maxPacketSize = maxPacketSize;
	}
    
    public void open() throws IOException
    {
        if (_open) {
        	SidlTrace.traceText("CATComSidlOutputStreamPacket BeginStream: stream already opened");
        	throw new CATSidlException (_msgCatalog, _msgId);
        }
        _open = true;  
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        if (_invalidated) {
        	SidlTrace.traceText("CATComSidlOutputStreamPacket WriteBinary: stream invalidated");
        	throw new CATSidlException (_msgCatalog, _msgId);
        }

        if (!_open) {
        	SidlTrace.traceText("CATComSidlOutputStreamPacket WriteBinary: stream not opened");
        	throw new CATSidlException (_msgCatalog, _msgId);
        }
        if (_tabPacket == null) {
        	_invalidated = true;
        	SidlTrace.traceText("CATComSidlOutputStreamPacket BeginStream: output CATComSidlTabPacket null");
        	throw new CATSidlException (_msgCatalog, _msgId);
        }

        // The buffer grows only when its free space cannot hold len: by len if the allocation is
        // smaller than len, else by doubling. For example, 30 bytes allocated and full, then a
        // 20-byte write, gives 60. Only the first _pos bytes are copied into the new array.
        if (_allocated - _pos < len) {
            if (_allocated < len) 
                _allocated += len; 
            else                  
                _allocated *= 2;

            byte[] newBuffer = new byte[_allocated]; 
            if (_buffer != null) 
                System.arraycopy(_buffer, 0, newBuffer, 0, _pos);
            _buffer = newBuffer;
        }
        System.arraycopy(b, off, _buffer, _pos, len);
        _pos += len;
        
        int endPos = _pos;
        int i = 0;
        // The strict less-than always keeps at least one byte buffered, so a final full packet
        // waits for close. With a packet size of 100 and _pos of 250, two packets go out and 50
        // bytes move to the front.
        while (i + _maxPacketSize < _pos)
        {
        	_tabPacket.CompressDataAndStore(_buffer, i, _maxPacketSize);
			i += _maxPacketSize;
        }        
        if (i != 0)
        {
        	System.arraycopy(_buffer, i, _buffer, 0, _pos - i);
        	_pos -= i;
        }
    }

    public void close() throws IOException
    {
        if (_invalidated) {
        	SidlTrace.traceText("CATComSidlOutputStreamPacket EndStream: stream invalidated");
        	throw new CATSidlException (_msgCatalog, _msgId);
        }
        if (!_open) {
        	SidlTrace.traceText("CATComSidlOutputStreamPacket EndStream: stream not opened");
        	throw new CATSidlException (_msgCatalog, _msgId);
        }
        if (_tabPacket == null) {
        	_invalidated = true;
        	SidlTrace.traceText("CATComSidlOutputStreamPacket EndStream: output CATComSidlTabPacket null");
        	throw new CATSidlException (_msgCatalog, _msgId);
        }

        // An empty remainder makes no packet, so a stream closed with no writes stores nothing.
        if (_pos > 0) {
        	_tabPacket.CompressDataAndStore(_buffer, 0, _pos);
        }
        
        _open = false;
        _buffer = null;
        _pos = _allocated = 0;
    }

}

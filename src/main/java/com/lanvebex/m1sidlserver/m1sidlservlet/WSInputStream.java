package com.lanvebex.m1sidlserver.m1sidlservlet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Turns ByteBuffers queued by write into a blocking InputStream. Each read copies from the current
 * buffer. Once that buffer is used up, the next read takes the following buffer from the queue,
 * waiting if the queue is empty.
 */
public class WSInputStream extends InputStream
{
	private LinkedBlockingQueue _QueuePacketList;
	private ByteBuffer _CurBuff;
	private int _CurBuffOffset;

	public WSInputStream()
	{
		_QueuePacketList = new LinkedBlockingQueue();
		_CurBuff = null;
		_CurBuffOffset = 0;
	}

	@Override
	public int read() throws IOException
	{
		return 0;
	}

	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

    public int read(byte[] b, int off, int len) throws IOException
	{
		// Take the next queued packet when none is current or the current one is consumed
		if ( _CurBuff == null || _CurBuffOffset >= _CurBuff.limit() )
		{
			_CurBuffOffset = 0;
			try
			{
				_CurBuff = (ByteBuffer)_QueuePacketList.take();
			}
			catch(Exception e)
			{
				return -1;
			}
		}
		// A read never spans two buffers, so it may return fewer bytes than len. An interrupted
		// wait returns -1.
		len = Math.min(len, _CurBuff.remaining());
		_CurBuff.get(b,off, len);
		_CurBuffOffset += len;

		return len;
	}
	
	public int write(ByteBuffer b) throws Exception
	{
		_QueuePacketList.offer(b);
		return 0;
	}
}

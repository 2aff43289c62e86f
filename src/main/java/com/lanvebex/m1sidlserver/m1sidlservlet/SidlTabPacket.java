/*
 * Holds a message as an ordered list of packets, each kept raw or Deflate-compressed, and serves
 * it back as one continuous byte sequence. Packets come from CompressDataAndStore, which
 * compresses those above the trigger size, or from StoreReceivedData, which copies data as
 * received, compressed or not. Each packet records how many uncompressed bytes come before it, so
 * GetBytes can turn the shared read position _Pos into an offset inside packet _Current. GetBytes
 * inflates a packet on first use and drops its buffers once it has been read to its end. One
 * Deflater, one Inflater and one working buffer serve all packets and are reset after each.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATSidlException;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

final class SidlTabPacket
{
	private class Packet
	{
		boolean _IsCompressed;
		int _Size;
		byte[] _Data;
		int nbInPrecedingPackets;	//Total uncompressed size of the preceding packets
		// Zip packet information
		int _SizeZ;
		byte[] _DataZ;
	}
	
	/**
	 * Packets strictly larger than this many bytes are compressed; with the default of 1, every
	 * packet of two bytes or more is.
	 */
	private int _CompressionTrigger = 1;
	
	/**
	 * Starts at 10 slots and doubles when full; only the first _nbPacket entries are set.
	 */
	private Packet[] 	_TabPacket = null;
	private int 		_nbPacket = 0;
	private int 		_nbAllocatedPacket;
	/**
	 * _Pos is the read offset across all packets, and _Length is the total uncompressed size
	 * stored.
	 */
	private int 		_Pos;
	private int 		_Length;

	/**
	 * Index of the packet that holds _Pos; it only moves forward, so reads are sequential.
	 */
	private int			_Current = 0;

	private Deflater 	_Compresser;
	/**
	 * Reused as the output of compress and enlarged only when a packet's worst-case size exceeds
	 * it.
	 */
	private byte[]		_WorkingBuffer;
	private int			_WorkingBufferSize;
	private Inflater 	_Decompresser;

	public SidlTabPacket() 
	{
            _Pos = 0;
            _Length = 0;
            _nbAllocatedPacket = 0;
            _Compresser = null;
	}

	public int GetLength()
	{
            return _Length;
	}
	
	public int GetPos()
	{
            return _Pos;
	}

	/**
	 * Copies data_size bytes starting at _Pos and advances _Pos by that amount. It throws before
	 * copying anything if fewer bytes remain stored, or if the output array lacks room after
	 * output_offset.
	 */
	public void GetBytes(byte[] output_data, int output_offset, int data_size) throws CATSidlException
	{
            if (data_size > _Length - _Pos)
                throw new CATSidlException ("CATComSidlTubeException", "NOTENOUTHDATA");
            if (output_data.length - output_offset < data_size)
                throw new CATSidlException ("CATComSidlTubeException", "NOTENOUTHDATA");

            int sizeToGo = data_size;
            int destPos = output_offset;

            while (sizeToGo > 0)
            {
                // Offset of _Pos inside the current packet. For example, with packets of 100 and
                // 50 bytes, _Pos 120 and _Current 1 give 20, with 30 bytes left in that packet.
                int position  = _Pos - _TabPacket[_Current].nbInPrecedingPackets;
                int sizeInPacket = _TabPacket[_Current]._Size - position;
                int sizeToCopy = (sizeInPacket > sizeToGo) ? sizeToGo : sizeInPacket;
                // A packet already read to its end, or one of size zero, gives nothing; the loop
                // then moves on to the next packet.
                if (sizeToCopy == 0) //we skip
                {
                }
                else
                {
                    if (_TabPacket[_Current]._Data == null)
                            uncompress(_TabPacket[_Current]);

                    System.arraycopy(_TabPacket[_Current]._Data, position, output_data, destPos, sizeToCopy);
                    // When the copy reaches the packet's end, its raw and compressed bytes are
                    // released, so that packet cannot be read again.
                    if ((_TabPacket[_Current].nbInPrecedingPackets + _TabPacket[_Current]._Size) == (_Pos + sizeToCopy))//we are on the edge
                    {
                        _TabPacket[_Current]._Data = null;//We don't need this anymore
                        _TabPacket[_Current]._DataZ = null;
                    }
                    _Pos += sizeToCopy;
                    sizeToGo    -= sizeToCopy;
                    destPos     += sizeToCopy;
                }
                // _Current stays on a partly read packet, so the next call resumes inside it.
                if (sizeToGo != 0)
                    _Current++;
            }
        } 
	
	/**
	 * Inflates the whole packet into a new array of its recorded size. The stream must end exactly
	 * there, otherwise BADINFLATESIZE is thrown. The inflater is reset on both paths so it is
	 * ready for the next packet.
	 */
	private void uncompress(Packet inTabPacket) throws CATSidlException
	{
		if (_Decompresser == null)
			_Decompresser = new Inflater();

		_Decompresser.setInput(inTabPacket._DataZ,0,inTabPacket._SizeZ);

		inTabPacket._Data = new byte[inTabPacket._Size];
		try
		{
			_Decompresser.inflate(inTabPacket._Data, 0, inTabPacket._Size);
		}
		catch (final DataFormatException e)
		{
			e.printStackTrace();
		}

		if (!_Decompresser.finished())
		{
			_Decompresser.reset();
			throw new CATSidlException ("CATComSidlTubeException", "BADINFLATESIZE");
		}

		_Decompresser.reset();
		return;
	}
	
	public void StoreReceivedData(boolean is_compressed, byte []in_buffer, int in_offset, int compressed_size, int size)throws CATSidlException 
	{
		// Rejects negative sizes or offsets, and any size that would push the total length past
		// Integer.MAX_VALUE.
		if (size < 0 || compressed_size < 0 || in_offset < 0 || in_offset > in_buffer.length
				|| size > Integer.MAX_VALUE - _Length)
			throw new CATSidlException ("CATComSidlTubeException", "PACKETINTERNALERROR");
		// Only the bytes actually copied must fit in in_buffer: the compressed size for a
		// compressed packet, the plain size otherwise.
		if ((is_compressed ? compressed_size : size) > in_buffer.length - in_offset)
			throw new CATSidlException ("CATComSidlTubeException", "NOTENOUTHDATA");

		// Create new packet at current position and sets it with the given size
		if (_nbPacket + 1 > _nbAllocatedPacket)
		{
			if (_nbPacket == 0)
			{
				_nbAllocatedPacket = 10;
				_TabPacket = new Packet[_nbAllocatedPacket];
			}
			else
			{
				final Packet[] tab = new Packet[_nbAllocatedPacket * 2];
				System.arraycopy(_TabPacket, 0, tab, 0, _nbPacket);
				_TabPacket = tab;
				_nbAllocatedPacket = _nbAllocatedPacket * 2;
			}
		}
		_TabPacket[_nbPacket] = new Packet();
		// The start offset is the previous packet's start plus its uncompressed size, e.g. 0, 100
		// and 150 for packets of 100, 50 and more bytes.
		if (_nbPacket == 0)
			_TabPacket[_nbPacket].nbInPrecedingPackets = 0;
		else
			_TabPacket[_nbPacket].nbInPrecedingPackets = _TabPacket[_nbPacket-1].nbInPrecedingPackets + _TabPacket[_nbPacket-1]._Size;
		_TabPacket[_nbPacket]._Size = size;
		_TabPacket[_nbPacket]._SizeZ = compressed_size;
		_TabPacket[_nbPacket]._Data = null;
		_TabPacket[_nbPacket]._DataZ = null;
		
		// A compressed packet gets its _Data only when GetBytes inflates it.
		if ( is_compressed )
		{
			_TabPacket[_nbPacket]._IsCompressed = true;
			_TabPacket[_nbPacket]._DataZ = new byte[compressed_size];
			System.arraycopy(in_buffer, in_offset, _TabPacket[_nbPacket]._DataZ, 0, compressed_size);
		}
		else
		{
			_TabPacket[_nbPacket]._IsCompressed = false;
			_TabPacket[_nbPacket]._Data = new byte[size];
			System.arraycopy(in_buffer, in_offset, _TabPacket[_nbPacket]._Data, 0, size);
		}
		
		_nbPacket += 1;
		_Length += size;
	}
	
	public int GetNbPacket()
	{
		return _nbPacket;
	}
	/**
	 * Packet indices in these getters are 1-based, from 1 to GetNbPacket(); any other index throws
	 * PACKETINTERNALERROR.
	 */
	public int GetPacketSize(int indexPacket) throws CATSidlException
	{
		if ( (indexPacket > 0) && (indexPacket <= _nbPacket) )
			return _TabPacket[indexPacket-1]._Size;
		else
			throw new CATSidlException ("CATComSidlTubeException", "PACKETINTERNALERROR");
	}
	public boolean IsCompressed(int indexPacket) throws CATSidlException
	{
		if ( (indexPacket > 0) && (indexPacket <= _nbPacket) )
			return _TabPacket[indexPacket-1]._IsCompressed;
		else
			throw new CATSidlException ("CATComSidlTubeException", "PACKETINTERNALERROR");
	}
	public byte[] GetPacketDataZ(int indexPacket) throws CATSidlException
	{
		if ( (indexPacket > 0) && (indexPacket <= _nbPacket) )
			return _TabPacket[indexPacket-1]._DataZ;
		else
			throw new CATSidlException ("CATComSidlTubeException", "PACKETINTERNALERROR");
	}
	/**
	 * Returns null for a compressed packet not yet inflated, and for any packet GetBytes has
	 * already read through.
	 */
	public byte[] GetPacketData(int indexPacket) throws CATSidlException
	{
		if ( (indexPacket > 0) && (indexPacket <= _nbPacket) )
			return _TabPacket[indexPacket-1]._Data;
		else
			throw new CATSidlException ("CATComSidlTubeException", "PACKETINTERNALERROR");
	}
	
	/**
	 * Adds one packet from in_buffer. It is compressed by compress when size exceeds
	 * _CompressionTrigger and copied raw otherwise. _Length grows by the uncompressed size in both
	 * cases.
	 */
	public void CompressDataAndStore(byte []in_buffer, int in_offset, int size)
	throws CATSidlException
	{
		// Create new packet at current position and sets it with the given size
		if (_nbPacket + 1 > _nbAllocatedPacket)
		{
			if (_nbPacket == 0)
			{
				_nbAllocatedPacket = 10;
				_TabPacket = new Packet[_nbAllocatedPacket];
			}
			else
			{
				final Packet[] tab = new Packet[_nbAllocatedPacket * 2];
				System.arraycopy(_TabPacket, 0, tab, 0, _nbPacket);
				_TabPacket = tab;
				_nbAllocatedPacket = _nbAllocatedPacket * 2;
			}
		}
		_TabPacket[_nbPacket] = new Packet();
		
		if (_nbPacket == 0)
			_TabPacket[_nbPacket].nbInPrecedingPackets = 0;
		else
			_TabPacket[_nbPacket].nbInPrecedingPackets = _TabPacket[_nbPacket-1].nbInPrecedingPackets + _TabPacket[_nbPacket-1]._Size;

		

		if (size > _CompressionTrigger)
		{
			_TabPacket[_nbPacket]._IsCompressed = true;
			_TabPacket[_nbPacket]._Size = size;
			_TabPacket[_nbPacket]._Data = null;
			compress(in_buffer, in_offset, size, _TabPacket[_nbPacket]);
		}
		else
		{
			_TabPacket[_nbPacket]._IsCompressed = false;
			_TabPacket[_nbPacket]._SizeZ = 0;
			_TabPacket[_nbPacket]._DataZ = null;
			_TabPacket[_nbPacket]._Size = size;
			_TabPacket[_nbPacket]._Data = new byte[size];
			System.arraycopy(in_buffer, in_offset, _TabPacket[_nbPacket]._Data, 0, size);
		}
		
		_nbPacket += 1;
		_Length += size;
	}


	private void compress(byte []in_buffer, int in_offset, int size, Packet outTabPacket) throws CATSidlException
	{
		if (_Compresser == null){
			_Compresser = new Deflater();
		}
		
		_Compresser.setInput(in_buffer,in_offset,size);
		_Compresser.finish();
		
		// Upper bound on the Deflate output, so that a single deflate call can finish; e.g. 8192
		// bytes gives 8192 + 2 + 0 + 11 = 8205.
		final int worstCompressedSize = size + (size>>12) + (size>>14) + 11;
		if (worstCompressedSize > _WorkingBufferSize)
		{
			_WorkingBuffer = new byte[worstCompressedSize];
			_WorkingBufferSize = worstCompressedSize;
		}
		
		_Compresser.deflate(_WorkingBuffer);
		outTabPacket._SizeZ = _Compresser.getTotalOut();

		// If the output did not fit, the stream is unfinished and the packet is rejected.
		if (!_Compresser.finished())
			throw new CATSidlException ("CATComSidlTubeException", "DEFLATEERROR");

		outTabPacket._DataZ = new byte[outTabPacket._SizeZ];
		System.arraycopy(_WorkingBuffer, 0, outTabPacket._DataZ, 0, outTabPacket._SizeZ);

		// The reset makes the next setInput start a fresh Deflate stream.
		_Compresser.reset();
		return;
	}

	public void setCompressionTrigger(int trigger){
		_CompressionTrigger = trigger;
	}
}

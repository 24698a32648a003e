/*
 * Switches the reader to CardModeSLE4442 and wraps commands sent through the inherited escape
 * call. Each is an 11-byte message with a command id in byte 8; single-byte operations also carry
 * an address in byte 9 and data in byte 10 and expect a one-byte reply. Reads copy the reply
 * straight into the caller's buffer. Methods return 8 for rejected arguments or, on single-byte
 * operations, a 0x02 reply byte; 2 when escape fails or a single-byte reply has the wrong length;
 * and 0 otherwise.
 */
package brisato.ccid;

import brisato.hw.HardwareInterface;

public class Reader4442 extends Reader
{
	/**
	 * Throws ReaderException unless switchMode returns 0.
	 */
	public Reader4442( HardwareInterface hi ) throws IllegalArgumentException, ReaderException {
		super( hi );
		int nRet = switchMode( CardModeSLE4442 );
		if ( nRet != 0 )
			throw new ReaderException("fail to switch card mode");
		
	}
	
	public Reader4442( HardwareInterface hi, int PortNumber ) throws IllegalArgumentException, ReaderException {
		super( hi );
		int nRet = switchMode( CardModeSLE4442 );
		if ( nRet != 0 )
			throw new ReaderException("fail to switch card mode with slot " + PortNumber);
	}
	
	/**
	 * Sends one code byte for address 0 to 3. Unlike the 4428 checks, a reply byte of 0x02 here
	 * yields 8 and any other single reply byte yields 0; an escape error or a reply count other
	 * than 1 yields 2.
	 */
	public int
	SLE4442CmdCompareVerificationData( byte bPSCByteAddr, byte bPSCData )
	{
		int 						nRet = 8;
		
		byte[] 	pAPDU;
		byte[]			pReadData;
		int[]      pReadCount = new int[1];

		// Masking with 0xFF turns negative bytes into 128 to 255, so they are rejected too.
		if ( (bPSCByteAddr & 0xFF) > 3 )
		{
			return nRet;
		}
		
		pAPDU = new byte[11];
		pReadData = new byte[1];
		// The count 1 serves both as the length in pAPDU[2] and as the initial count handed to
		// escape.
		pReadCount[0] = 1;
		
		int nIFDslot = (this.slot == 0 ? 0x00 : 0x08);

		// compare verification data apdu
		pAPDU[0] = 0x40;		// msgtype
		pAPDU[1] = (byte) (0x80 | nIFDslot);		// slot
		pAPDU[2] = (byte) pReadCount[0];		// msglen
		pAPDU[3] = 0x00;		// msglen
		pAPDU[5] = 0x01;
		pAPDU[6] = 0x03;

		pAPDU[8] = (byte) 0x33;		// command id
		pAPDU[9] = bPSCByteAddr;		// PSC byte address
		pAPDU[10] = bPSCData;		// PSC data

		nRet = escape( pAPDU, 11, pReadData, pReadCount );
		if (nRet == 0 && pReadCount[0] == 1)
		{
			if (pReadData[0] == (byte) 0x02)
				nRet = 8;
		}
		else
		{
			nRet = 2;
		}

		return nRet;
	}
	
	/**
	 * Reads 1 to 4 bytes; a count of 0 or above 4, null arguments or a buffer shorter than the
	 * count return 8 before anything is sent.
	 */
	public int
	SLE4442CmdReadProtectionMemory( byte pByteCount, byte[] pReadData, int[] pReadCount )
	{
		int 						nRet = 8;
		
		byte[] 	pAPDU;

		if ( (pByteCount & 0xFF) > 4 || pByteCount == 0 || pReadCount == null || pReadData == null )
		{
			return nRet;
		}
		
		int nIFDslot = (this.slot == 0 ? 0x00 : 0x08);
		
		pAPDU = new byte[11];
		if ( pReadData.length < pByteCount )
			return nRet;

		// read protection memory apdu
		pAPDU[0] = 0x40;		// msgtype
		pAPDU[1] = (byte) (0x80 | nIFDslot);		// slot
		pAPDU[2] = pByteCount;		// msglen
		pAPDU[3] = 0x00;		// msglen
		// Unlike the single-byte commands, byte 5 stays 0 and no address or data bytes are set.
		pAPDU[6] = 0x03;

		pAPDU[8] = 0x34;		// protection memory command id

		int[] tmpReadCount = new int[1];
		// A separate count holder means pReadCount changes only when escape returns 0; otherwise
		// it keeps its old value and 2 is returned.
		nRet = escape( pAPDU, 11, pReadData, tmpReadCount );
		if (nRet == 0)
		{
			pReadCount[0] = tmpReadCount[0];
		}
		else
		{
			nRet = 2;
		}

		return nRet;
	}
	
	/**
	 * Same checks and flow as the protection-memory read, with command id 0x31.
	 */
	public int
	SLE4442CmdReadSecurityMemory( byte pByteCount, byte[] pReadData, int[] pReadCount )
	{
		int 							nRet = 8;
		
		byte[] 	pAPDU;

		if ( (pByteCount & 0xFF) > 4 || pByteCount == 0 || pReadCount == null || pReadData == null )
		{
			return nRet;
		}
		
		int nIFDslot = (this.slot == 0 ? 0x00 : 0x08);
		
		pAPDU = new byte[11];

		if ( pReadData.length < pByteCount )
			return nRet;

		// read security memory apdu
		pAPDU[0] = 0x40;		// msgtype
		pAPDU[1] = (byte) (0x80 | nIFDslot);		// slot
		pAPDU[2] = pByteCount;		// msglen
		pAPDU[3] = 0x00;		// msglen
		pAPDU[6] = 0x03;
		pAPDU[8] = 0x31;		// security memory command id

		int[] tmpReadCount = new int[1];
		nRet = escape( pAPDU, 11, pReadData, tmpReadCount );
		if (nRet == 0)
		{
			pReadCount[0] = tmpReadCount[0];
		}
		else
		{
			nRet = 2;
		}

		return nRet;
	}
	
	/**
	 * Address limited to 0 to 3; reply handling as in the compare command.
	 */
	public int
	SLE4442CmdUpdateSecurityMemory( byte bSMByteAddr, byte bSMData )
	{
		int 						nRet = 8;
		
		byte[] 	pAPDU;
		byte[]			pReadData;
		int[]      pReadCount = new int[1];

		if ( (bSMByteAddr & 0xFF) > 3 )
		{
			return nRet;
		}
		
		pAPDU = new byte[11];
		pReadData = new byte[1];
		pReadCount[0] = 1;
		
		int nIFDslot = (this.slot == 0 ? 0x00 : 0x08);

		// update security memory apdu
		pAPDU[0] = 0x40;									// msgtype
		pAPDU[1] = (byte) (0x80 | nIFDslot);		// slot
		pAPDU[2] = (byte) pReadCount[0];		// msglen
		pAPDU[3] = 0x00;									// msglen
		pAPDU[5] = 0x01;
		pAPDU[6] = 0x03;

		pAPDU[8] = 0x39;			// command id
		pAPDU[9] = bSMByteAddr;
		pAPDU[10] = bSMData;

		nRet = escape( pAPDU, 11, pReadData, pReadCount );
		if (nRet == 0 && pReadCount[0] == 1)
		{
			if (pReadData[0] == (byte) 0x02)
				nRet = 8;
		}
		else
		{
			nRet = 2;
		}

		return nRet;
	}
	
	/**
	 * Address limited to 0 to 31 by the same 0xFF mask; reply handling as in the compare command.
	 */
	public int
	SLE4442CmdWriteProtectionMemory( byte bPMByteAddr, byte bPMData )
	{
		int 						nRet = 8;
		
		byte[] 	pAPDU;
		byte[]			pReadData;
		int[]      pReadCount = new int[1];

		if ( (bPMByteAddr & 0xFF) > 31 )
		{
			return nRet;
		}
		
		pAPDU = new byte[11];
		pReadData = new byte[1];
		pReadCount[0] = 1;
		
		int nIFDslot = (this.slot == 0 ? 0x00 : 0x08);

		// write protection memory apdu
		pAPDU[0] = 0x40;		// msgtype
		pAPDU[1] = (byte) (0x80 | nIFDslot);		// slot
		pAPDU[2] = (byte) pReadCount[0];		// msglen
		pAPDU[3] = 0x00;		// msglen
		pAPDU[5] = 0x01;
		pAPDU[6] = 0x03;

		pAPDU[8] = 0x3C;															// command id
		pAPDU[9] = bPMByteAddr;
		pAPDU[10] = bPMData;

		nRet = escape( pAPDU, 11, pReadData, pReadCount );
		if (nRet == 0 && pReadCount[0] == 1)
		{
			if (pReadData[0] == (byte) 0x02)
				nRet = 8;
		}
		else
		{
			nRet = 2;
		}

		return nRet;
	}

	public int
	SLE4442Cmd_ReadMainMemory( byte nStartAddr, byte bWordCount, byte[] pReadData, int [] pReadCount )
	{
		int 						nRet = 8;
		
		byte[] 	pAPDU;
		int 							nIFDslot;

		// The count may not run past address 255: start 0xF0 (240) allows up to 16 words, while
		// start 0 allows any count, including 0.
		if ( (bWordCount & 0xFF) > 255 - (nStartAddr & 0xFF) + 1 || pReadCount == null || pReadData == null )
		{
			return nRet;
		}
		
		pAPDU = new byte[11];
		// pReadData must hold the requested count before the read is sent.
		if ( pReadData.length < (bWordCount & 0xFF) )
			return nRet;

		nIFDslot = (this.slot == 0 ? 0x00 : 0x08);

		// read main memory apdu
		pAPDU[0] = 0x40;		// msgtype
		pAPDU[1] = (byte) (0x80 | nIFDslot);		// slot
		pAPDU[2] = bWordCount;		// msglen
		pAPDU[3] = 0x00;		// msglen
		pAPDU[6] = 0x03;
		pAPDU[8] = 0x30;		// main memory command id
		pAPDU[9] = nStartAddr;		// start addr

		int[] tmpReadCount = new int[1];
		nRet = escape( pAPDU, 11, pReadData, tmpReadCount );
		if (nRet == 0)
		{
			pReadCount[0] = tmpReadCount[0];
		}
		else
		{
			nRet = 2;
		}

		return nRet;
	}
	
	/**
	 * No range check on the address, which may be any of the 256 byte values; reply handling
	 * matches the other single-byte commands.
	 */
	public int
	SLE4442Cmd_UpdateMainMemory( byte bSCByteISOAddr, byte bDataByte )
	{
		int 						nRet = 8;
		
		byte[] 	pAPDU;
		byte[]			pReadData;
		int[] pReadCount = new int[1];
		int 							nIFDslot;

		pAPDU = new byte[11];
		pReadData = new byte[1];
		pReadCount[0] = 1;
		
		nIFDslot = (this.slot == 0 ? 0x00 : 0x08);

		// update main memory apdu
		pAPDU[0] = 0x40;		// msgtype
		pAPDU[1] = (byte) (0x80 | nIFDslot);		// slot
		pAPDU[2] = (byte) pReadCount[0];		// msglen
		pAPDU[3] = 0x00;		// msglen
		pAPDU[5] = 0x01;
		pAPDU[6] = 0x03;
		pAPDU[8] = 0x38;			// command id
		pAPDU[9] = bSCByteISOAddr;
		pAPDU[10] = bDataByte;

		nRet = escape( pAPDU, 11, pReadData, pReadCount );
		if (nRet == 0 && pReadCount[0] == 1)
		{
			if (pReadData[0] == (byte) 0x02)
				nRet = 8;
		}
		else
		{
			nRet = 2;
		}

		return nRet;
	}
}

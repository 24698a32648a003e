/*
 * Drives a card through the inherited escape call after switching the reader to CardModeSLE4428.
 * Every method builds an 11-byte command, sends it with escape and turns the reply into an int
 * status: 0 for success, and for most methods 8 for bad arguments or a rejected reply and 2 for a
 * malformed read. Addresses up to 10 bits are split: bits 8–9 go into the top two bits of cmd[8]
 * above a base that differs per operation, and the low byte goes in cmd[9].
 * VerifyPSCAndEraseErrorCounter chains a read, an error-counter write, both code checks and an
 * erase in a fixed order.
 */
package brisato.ccid;

import brisato.hw.HardwareInterface;

public class Reader4428 extends Reader
{
	/**
	 * Construction throws ReaderException unless switchMode returns 0.
	 */
	public Reader4428( HardwareInterface hi ) throws IllegalArgumentException, ReaderException {
		super( hi );
		int nRet = switchMode( CardModeSLE4428 );
		if ( nRet != 0 )
			throw new ReaderException("fail to switch card mode");
		
	}
	
	/**
	 * Same mode switch as the other constructor, with bSlot handed to super so later commands
	 * address that slot.
	 */
	public Reader4428( HardwareInterface hi, byte bSlot ) throws IllegalArgumentException, ReaderException {
		super( hi, bSlot );
		int nRet = switchMode( CardModeSLE4428 );
		if ( nRet != 0 )
			throw new ReaderException("fail to switch card mode with slot " + bSlot);
	}
	
	/**
	 * Reads nLen bytes from nAddr in chunks of at most 123 bytes, each landing in pReadData after
	 * the ones before it. Null buffers return 8. An escape error is returned as is, and
	 * pReadCount keeps the bytes of the chunks already read.
	 */
	public int
	SLE4428Cmd_Read8Bits( int nAddr, int nLen, byte[] pReadData, int[] pReadCount )
	{
		int[] nCount = {0};
	
		int						nRet;
		byte[]				cmd;
		byte[]        pBuf;
		int						nIn;
		
		if ( (pReadCount == null) || (pReadData == null) )
		{
			nRet =                      8;
			return                     nRet;
		}		
		
		pReadCount[0] = 0;
		
		while ( nLen > 0 )
		{
			// Example: nLen 300 gives chunks of 123, 123 and 54, so the high length byte in cmd[3]
			// is always 0 here.
			if ( nLen > 123 )
				nIn = 123;
			else
				nIn = nLen;
		
			// A nonzero slot sets bit 0x08 in cmd[1]; slot 0 leaves it clear.
			int nIFDslot = (this.slot == 0 ? 0x00 : 0x08);
			cmd = new byte[11];
			cmd[0] = (byte) 0x40;
			cmd[1] = (byte) (0x82 | nIFDslot);
			cmd[2] = (byte) nIn;
			cmd[3] = (byte) (nIn >> 8);
			cmd[6] = 0x03;
			// Address bits 8–9 move into bits 6–7 of cmd[8] on top of base 0x0E: nAddr 0x2A5 gives
			// cmd[8] 0x8E and cmd[9] 0xA5.
			cmd[8] = (byte) (0x0E + ((nAddr & 0x300) >> 2));
			cmd[9] = (byte) nAddr;
	
			nCount[0] = 0;
			pBuf = new byte[nIn];
			nRet = escape( cmd, 11, pBuf, nCount );
			if ( nRet != 0 )
				return                     nRet;
		
			// Data lands at the running count of bytes received, while nAddr below advances by the
			// full requested chunk; pReadData must hold nLen bytes or arraycopy throws.
			System.arraycopy( pBuf, 0, pReadData, pReadCount[0], nCount[0] );
			nLen -= nIn;
			nAddr += nIn;
			pReadCount[0] += nCount[0];
		}	// while
		
		return                       0;
	}
	
	/**
	 * Reads nLen bytes with their protection bytes, 123 per request. Null arrays return 8. Any
	 * escape error, or a reply that is not exactly twice the chunk, returns 2, and pReadCount then
	 * keeps the totals of earlier chunks.
	 */
	public int
	SLE4428Cmd_Read9Bits( int nAddr, int nLen, byte[] pReadData, byte[] pReadPB, int[] pReadCount )
	{
		int[] nCount = {0};
	
		int						nRet;
		byte[]				cmd;
		byte[]        pBuf;
		int						nIn, nDataOff, nPBOff;
		
		if ( (pReadPB == null) || (pReadCount == null) || (pReadData == null) )
		{
			nRet = 									 8;
			return 										nRet;
		}
		
		pReadCount[0] = 0;
		
		int nAddrTemp = nAddr;
		
		while ( nLen > 0 )
		{	
			if ( nLen > 123 )
				nIn = 123;
			else
				nIn = nLen;
			
			// Both offsets are the distance from the first address, so the second chunk of a
			// 130-byte read fills indexes 123 to 129 of each array.
			nDataOff = nAddrTemp - nAddr;
			nPBOff = nAddrTemp - nAddr;
				
			int nIFDslot = (this.slot == 0 ? 0x00 : 0x08);
			cmd = new byte[11];
			cmd[0] = (byte) 0x40;
			cmd[1] = (byte) (0x82 | nIFDslot);
			// Twice the chunk is requested because the reply pairs each data byte with a
			// protection byte: 123 bytes ask for 246, so cmd[2] is 0xF6 and cmd[3] is 0.
			cmd[2] = (byte) (nIn * 2 );
			cmd[3] = (byte) (nIn * 2 >> 8);
			cmd[4] = 0x01;
			cmd[6] = 0x03;
			// Same address split as the 8-bit read but on base 0x0C: address 1021 (0x3FD) gives
			// cmd[8] 0xCC and cmd[9] 0xFD.
			cmd[8] = (byte) (0x0C + ((nAddrTemp & 0x300) >> 2));
			cmd[9] = (byte) nAddrTemp;
		
			pBuf = new byte[nIn * 2];
		
			nRet = escape( cmd, 11, pBuf, nCount );
	
			if ( (nRet == 0) && (nCount[0] == nIn * 2) )
			{
				// Even reply bytes are data and odd ones protection bytes; nCount is rewritten to
				// nIn so the running total counts data bytes, not reply bytes.
				for ( int i = 0; i < nIn; i++ )
				{	
					pReadData[nDataOff+i] = pBuf[i*2];
					pReadPB[nPBOff+i] = pBuf[i*2+1];
					nCount[0] = nIn;
				}
			}
			else
			{
				nRet = 2;
			}
		
			if ( nRet != 0 )
				return nRet;
			
			nLen -= nIn;
			pReadCount[0] += nCount[0];
			nAddrTemp += nIn;
		}	// while
		
		return 0;
	}
	
	/**
	 * Sends bPSC1 as the one data byte and succeeds only when exactly one reply byte equal to 0x02
	 * comes back; an escape error is reported as 8, not passed through.
	 */
	public int
	SLE4428Cmd_Verify1stPSC( byte bPSC1 )
	{
		int[]          nCount = new int[1];
	
		int						nRet;
		byte[]				cmd = new byte[11];
		
		int nIFDslot = (this.slot == 0 ? 0x00 : 0x08);
		byte[] pBuf = new byte[1];
		nCount[0] = 0;
		
		cmd[0] = (byte) 0x40;
		cmd[1] = (byte) (0x82 | nIFDslot);
		cmd[2] = 0x01;
		cmd[3] = 0x00;
		
		cmd[5] = 0x01;
		cmd[6] = 0x03;
      
		cmd[8] = (byte) 0xCD; 
		// (byte) ~0x01 is 0xFE; the second-code check sends 0xFF here, and that is the only byte
		// that differs between the two commands.
		cmd[9] = (byte) ~0x01;
		cmd[10] = bPSC1;
		
		nRet = escape( cmd, 11, pBuf, nCount );
		if ( (nRet != 0) || (nCount[0] != 0x01) || (pBuf[0] != 0x02 ) )
			nRet = 						8;
				
		return                   nRet;
	}
	
	public int
	SLE4428Cmd_Verify2ndPSC( byte bPSC2 )
	{
		int[]          nCount = new int[1];
	
		int						nRet;
		byte[]				cmd = new byte[11];
		
		int nIFDslot = (this.slot == 0 ? 0x00 : 0x08);
		byte[] pBuf = new byte[1];
		nCount[0] = 0;
		
		cmd[0] = (byte) 0x40;
		cmd[1] = (byte) (0x82 | nIFDslot);
		cmd[2] = 0x01;
		cmd[3] = 0x00;
		
		cmd[5] = 0x01;
		cmd[6] = 0x03;
		
		cmd[8] = (byte) 0xCD;
		cmd[9] = (byte) 0xFF;
		cmd[10] = bPSC2;
		
		nRet = escape( cmd, 11, pBuf, nCount );
		if ( (nRet != 0) || (nCount[0] != 0x01) || (pBuf[0] != 0x02) )
			nRet = 8;
		
		return                   nRet;
	}	
	
	/**
	 * Spends one bit of the counter at address 1021 before checking the codes: it reads the
	 * counter, clears its lowest set bit, writes it back, checks both codes in order and, only if
	 * both pass, writes 0xFF to 1021. Success leaves pnTriesRemaining at 0; every failure sets it
	 * to 2 and returns that step's status.
	 */
	public int
	SLE4428Cmd_VerifyPSCAndEraseErrorCounter( byte bPSC1, byte bPSC2, int[] pnTriesRemaining )
	{
		byte[] pBuf = new byte[1];
		byte[] pEC = new byte[1];
		int[] nCount = new int[1];
		
		int						nRet;
		byte					b;
		int						i;
		
		if ( pnTriesRemaining == null )
		{
			nRet =									8;
			return                				nRet;
		}
		
		pnTriesRemaining[0] = 0;
		
		// Only the data byte in pBuf is used; the protection byte read into pEC is not checked.
		nRet = SLE4428Cmd_Read9Bits( 1021, 1, pBuf, pEC, nCount );
		if ( nRet == 0 )
		{
			// find the first bit still set in the error counter
			for ( i = 0; i < 8; i++ )
			{
				// Example: counter 0x06 stops at i 1 and is cleared to 0x04; a counter of 0 leaves
				// i at 8 and returns 8 without writing anything.
				if ( 0 != (pBuf[0] & (1 << i)) )
					break;
			}
			
			if ( i == 8 )
			{
				nRet = 								8;
				pnTriesRemaining[0] = 			2;
				return              				nRet;
			}
			
			b = (byte) ((pBuf[0] & ~(1 << i)));
			pBuf[0] = b;
			
			// The cleared bit is written before either code is checked, so a failed check below
			// leaves it cleared on the card; only the 0xFF write after both checks sets the bits
			// again.
			nRet = SLE4428Cmd_WriteErrorCounter( b );
			if ( nRet != 0 )
			{
				pnTriesRemaining[0] = 				2;
				return              				nRet;
			}
			
			nRet = SLE4428Cmd_Verify1stPSC( bPSC1 );
			if ( nRet != 0 )
			{
				pnTriesRemaining[0] = 				2;
				return              				nRet;
			}

			nRet = SLE4428Cmd_Verify2ndPSC( bPSC2 );
			if ( nRet != 0 )
			{
				pnTriesRemaining[0] = 				2;
				return              				nRet;
			}
			
			// The address split for 1021 on this write's base gives cmd[8] 0x33 + 0xC0 = 0xF3.
			nRet = SLE4428Cmd_WriteEraseWithoutPB( 1021, (byte) 0xFF );
			if ( nRet != 0 )
			{
				pnTriesRemaining[0] = 				2;
				return              				nRet;
			}      
		}
		else
		{
			pnTriesRemaining[0] = 				2;
		}
		
		return                 nRet;
	}
	
	/**
	 * Writes bData at nAddr using base 0x31 in the address split; success needs exactly one reply
	 * byte of at least 0x5A, and an escape error becomes 8.
	 */
	public int
	SLE4428Cmd_WriteEraseWithPB( int nAddr, byte bData )
	{
		int[]          nCount = new int[1];
	
		int						nRet;
		byte[]				cmd = new byte[11];
		
		int nIFDslot = (this.slot == 0 ? 0x00 : 0x08);
		byte[] pBuf = new byte[1];
		nCount[0] = 0;
		
		cmd[0] = (byte) 0x40;
		cmd[1] = (byte) (0x82 | nIFDslot);
		cmd[2] = 0x01;
		cmd[3] = 0x00;
		
		cmd[5] = 0x01;
		cmd[6] = 0x03;
      
		cmd[8] = (byte) (0x31 + ((nAddr & 0x300) >> 2));
		cmd[9] = (byte) nAddr;
		cmd[10] = bData;
		
		nRet = escape( cmd, 11, pBuf, nCount );
		// pBuf[0] is a signed byte, so replies from 0x80 to 0xFF are negative and fail the 0x5A
		// test.
		if ( (nRet != 0) || (nCount[0] != 0x01) || (pBuf[0] < 0x5A) )
			nRet = 							8;
		
		return                   nRet;
	}	
	
	/**
	 * Differs from the write with protection bit only in base 0x33 for cmd[8].
	 */
	public int
	SLE4428Cmd_WriteEraseWithoutPB( int nAddr, byte bData )
	{
		int[]          nCount = new int[1];
	
		int						nRet;
		byte[]				cmd = new byte[11];
		
		int nIFDslot = (this.slot == 0 ? 0x00 : 0x08);
		byte[] pBuf = new byte[1];
		nCount[0] = 0;
		
		cmd[0] = (byte) 0x40;
		cmd[1] = (byte) (0x82 | nIFDslot);
		cmd[2] = 0x01;
		cmd[3] = 0x00;
		
		cmd[5] = 0x01;
		cmd[6] = 0x03;
		
		cmd[8] = (byte) (0x33 + ((nAddr & 0x300) >> 2));
		cmd[9] = (byte) nAddr;
		cmd[10] = bData;
		
		nRet = escape( cmd, 11, pBuf, nCount );
		if ( (nRet != 0) || (nCount[0] != 0x01) || (pBuf[0] < 0x5A) )
			nRet = 8;
		
		return                   nRet;
	}	
	
	/**
	 * The fixed cmd[8] 0xF2 and cmd[9] 0xFD equal the address split of 1021 (0x3FD) on base 0x32;
	 * the reply threshold here is 0x04, not 0x5A.
	 */
	public int
	SLE4428Cmd_WriteErrorCounter( byte bData )
	{
		int[]          nCount = new int[1];
	
		int						nRet;
		byte[]				cmd = new byte[11];
		
		int nIFDslot = (this.slot == 0 ? 0x00 : 0x08);
		byte[] pBuf = new byte[1];
		nCount[0] = 0;
		
		cmd[0] = (byte) 0x40;
		cmd[1] = (byte) (0x82 | nIFDslot);
		cmd[2] = 0x01;
		cmd[3] = 0x00;
		
		cmd[5] = 0x01;
		cmd[6] = 0x03;
		
		cmd[8] = (byte) 0xF2;
		cmd[9] = (byte) 0xFD;
		cmd[10] = bData;
		
		nRet = escape( cmd, 11, pBuf, nCount );
		if ( (nRet != 0) || (nCount[0] != 0x01) || (pBuf[0] < 0x04) )
			nRet = 8;
		
		return                   nRet;
	}	
	
	/**
	 * Uses base 0x30 in the address split; the reply check matches the other writes.
	 */
	public int
	SLE4428Cmd_WritePBWithDataComparison( int nAddr, byte bData )
	{
		int[]          nCount = new int[1];
	
		int						nRet;
		byte[]				cmd = new byte[11];
		
		int nIFDslot = (this.slot == 0 ? 0x00 : 0x08);
		byte[] pBuf = new byte[1];
		nCount[0] = 0;
		
		cmd[0] = (byte) 0x40;
		cmd[1] = (byte) (0x82 | nIFDslot);
		cmd[2] = 0x01;
		cmd[3] = 0x00;
		
		cmd[5] = 0x01;
		cmd[6] = 0x03;
		
		cmd[8] = (byte) (0x30 + ((nAddr & 0x300) >> 2));
		cmd[9] = (byte) nAddr;
		cmd[10] = bData;
		
		nRet = escape( cmd, 11, pBuf, nCount );
		if ( (nRet != 0) || (nCount[0] != 0x01) || (pBuf[0] < 0x5A) )
			nRet = 8;
		
		return                   nRet;
	}
}

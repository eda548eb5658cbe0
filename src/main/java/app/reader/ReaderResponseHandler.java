/*
 * Interprets each response frame from the reader according to the pending command id in the static
 * ReaderState, updating that shared state and notifying ReaderController or handing card data to
 * CardDataCallback. checkFormat picks its test from commandRequireType, and some of its cases also
 * reset commandId or commandRequireType, so the order of calls matters. The count and savedData
 * fields carry state across calls for commands 22 and 24, which complete only after their second
 * reply. processResult returns false when a frame fails the format check or a type probe, and true
 * otherwise.
 */
package app.reader;

public final class ReaderResponseHandler {

	private int count = 0;

	private byte[] savedData = null;
	private ReaderController controller = null;
	private CardDataCallback callback = null;
	
	public ReaderResponseHandler(ReaderController control, CardDataCallback cdc) {
		// The fields are still null at this point, so both arguments are always stored.
		if (controller == null) {
			controller = control;
		}
		
		if (callback == null) {
			callback = cdc;
		}
	}
	
	public final boolean processResult(byte[] data, boolean notZero)
	{
		String str = null;
		
		// Complete card data arriving while no command is pending switches to data retrieval
		if (ReaderState.commandId == 0)
		{
			String data_hex;
			boolean isTypeSerial = false;
			
			// Frames shorter than two bytes are never promoted to card data.
			if (data.length >= 2) {
				// Bit 2 of the first byte selects the framing. When it is clear, the payload hex
				// must end in "0d"; when it is set, it must start with "02" and end with "03".
				// Example: {0x00, 0x41, 0x0d} gives a payload hex of "410d", so the frame becomes
				// command 8 with require type 4.
				byte temp = (byte) (data[0] & 0x00000004);
				byte[] real_data = new byte[data.length - 1];
				
				System.arraycopy(data, 1, real_data, 0, real_data.length);
				
				data_hex = ByteUtil.toHex(real_data);
				
				if ((temp == ((byte) 0x00)) && (data_hex.endsWith("0d"))) {
					isTypeSerial = true;
				} else if ((temp == ((byte) 0x00000004)) && (data_hex.startsWith("02"))) {
					if (data_hex.endsWith("03")) {
						isTypeSerial = true;
					} else {
						ReaderController.log ("**Card Data**", "***Not end with 03***");
					}
				}
			}
			
			if (isTypeSerial) {
				// Require type 4 makes checkFormat apply the same framing test again when case 8
				// runs.
				ReaderState.commandRequireType = 4;
				ReaderState.commandId = 8;
			}
		}
		
		ReaderController.log ("DadaManage>>>>ProcessCommandResult:","******* ID=" + ReaderState.commandId);
		
		if ((ReaderState.commandId != 8) && (ReaderState.commandId != 23))
		{
			ReaderController.log ("DadaManage>>>>ProcessCommandResult:ID=" + ReaderState.commandId + ",data=" + ByteUtil.toHex(data));
		}
		ReaderController.log ("DadaManage>>>>ProcessCommandResult:","DadaManage>>>>ProcessCommandResult:ID=" + ReaderState.commandId + ",data=" + ByteUtil.toHex(data));
		
		switch (ReaderState.commandId)
		{
			case 1:
				ReaderController.log ("DadaManage>>>>ProcessCommandResult:",ByteUtil.toHex(data));
				// Acts only before the reader is ready; a frame that fails the format check
				// returns false.
				if (!ReaderState.ready) {
					if (checkFormat(data)) {
						str = new String(data);
						
						// indexOf must be greater than 0, so "100" counts only after the first
						// character: "X100" sets type 1, but "100X" does not.
						if (str.indexOf("100") > 0) {
							ReaderState.readerType = 1;
							ReaderState.ready = true;
							ReaderState.commandId = 0;
							ReaderState.commandRequireType = 0;
							ReaderState.busy = false;
							controller.onCommandSuccess();
						} else if ((str.startsWith("IDT")) || (str.indexOf("SPP") > 0)) {
							if (str.indexOf("MSR3") > 0) {
								ReaderState.readerType = 4;
							} else {
								ReaderState.readerType = 2;
							}
							
							if ( ReaderState.readerType == 4 ) {
								// For type 4, bits 3 to 5 (mask 56) of the second-to-last byte
								// must equal the expected type. For example, 0x1C & 56 gives 24.
								// On a mismatch the command is reset, ready stays false and the
								// method still returns true.
								byte extra = (byte) (data[(data.length - 2)] & 56);
								if (extra != controller.getExpectedType()) {
									controller.resetCommand();
									break;
								}
								ReaderState.ready = true;
								ReaderState.commandId = 0;
								ReaderState.commandRequireType = 0;
								ReaderState.busy = false;
								controller.onCommandSuccess();
							} else {
								ReaderState.ready = true;
								ReaderState.commandId = 0;
								ReaderState.commandRequireType = 0;
								ReaderState.busy = false;
								controller.onCommandSuccess();
							}
						} else {
							// A frame that matches no marker is only logged; the state is left as
							// it was.
							ReaderController.log ("DadaManage>>>>Connected :","****failed***");
						}
					} else {
						ReaderController.log ("DadaManage>>>>checkForamt:","****failed***");
						return false;
					}
				}
				break;
			case 2:
				if (!ReaderState.ready) {
					if (checkFormat(data)) {
						// Only a first byte of 6 has any effect; other frames that pass the check
						// change nothing.
						if (6 == data[0]) {
							if (controller.isReaderConfigured()) {
								ReaderState.readerType = 0;
								ReaderState.ready = true;
								ReaderState.commandId = 0;
								ReaderState.commandRequireType = 0;
								ReaderState.configSent = true;
								controller.onCommandSuccess();
							} else if (ReaderState.readerType == 0) {
								ReaderState.commandRequireType = 0;
								ReaderState.configSent = true;
								ReaderState.readerType = 0;
								controller.onReaderReset();
								controller.requestAttachedType();
							} else {
								ReaderState.ready = true;
								ReaderState.commandId = 0;
								ReaderState.commandRequireType = 0;
								ReaderState.busy = false;
								controller.onCommandSuccess();
							}
						}
					} else {
						return false;
					}
				}
				break;
			case 3:
			case 4:
			case 6:
			case 7:
			case 12:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 26:
				{
					// When ready, the format check decides the outcome. When not ready, no format
					// check is made, and commands 26 and 7 also forward the frame through
					// sendReply with codes 6 and 4.
					if (ReaderState.ready) {
						if (checkFormat(data))
						{
							ReaderController.log ("DadaManage>>>>",">>>>>> ReceiveCommandReturn");
							controller.onCommandReceived();
							ReaderController.log ("DadaManage>>>>cmdUnknown",">>>>>> data received");
							
							ReaderState.commandId = 0;
							ReaderState.commandRequireType=0;
						} else {
							return false;
						}
					} else if (26 == ReaderState.commandId) {
						ReaderController.log ("DataManage>>>>",">>>>>> ReceiveCommandReturn");
						controller.onCommandReceived();
						ReaderController.log ("DataManage>>>>cmdUnknown",">>>>>> data received");
						
						ReaderState.commandId = 0;
						ReaderState.commandRequireType=0;
						controller.sendReply(6,data);
					} else if (7 == ReaderState.commandId) {
						ReaderController.log ("DataManage>>>>",">>>>>> ReceiveCommandReturn");
						controller.onCommandReceived();
						ReaderController.log ("DataManage>>>>cmdUnknown",">>>>>> data received");
						
						ReaderState.commandId = 0;
						ReaderState.commandRequireType=0;
						controller.sendReply(4,data);
					} else {
						int id = ReaderState.commandId;
						ReaderController.log ("DataManage>>>>",">>>>>> ReceiveCommandReturn");
						controller.onCommandReceived();
						ReaderController.log ("DataManage>>>>cmdUnknown",">>>>>> data received");
						
						ReaderState.commandId = 0;
						ReaderState.commandRequireType=0;
						
						if ( 26 == id ) {
							controller.sendReply(6,data);
						}
					}
				}
				break;
			case 25:
				{
					// This type probe runs with no ready check and no format check.
					str = new String(data);
					
					if (str.indexOf("100") > 0) {
						ReaderState.readerType = 1;
						ReaderController.log ("DadaManage>>>>",">>>>>> ReceiveCommandReturn");
						controller.onCommandReceived();
						ReaderController.log ("DadaManage>>>>cmdUnknown",">>>>>> data received");
						
						ReaderState.commandId = 0;
						ReaderState.commandRequireType=0;
						break;
					}
					
					// When neither marker is present, notZero makes the frame count as handled
					// with no state change; otherwise the probe fails.
					if ((!str.startsWith("IDT")) && (str.indexOf("SPP") <= 0)) {
						if (notZero)
							{
							break;
							}
						ReaderController.log ("DadaManage>>>>GetAttachedReaderType :","****failed***");
						return false;
					}
					
					if (str.indexOf("MSR3") > 0) {
						ReaderState.readerType = 4;
					} else {
						ReaderState.readerType = 2;
					}
					
					ReaderController.log ("DadaManage>>>>",">>>>>> ReceiveCommandReturn");
					controller.onCommandReceived();
					ReaderController.log ("DadaManage>>>>cmdUnknown", ">>>>>> data received");
					
					ReaderState.commandId = 0;
					ReaderState.commandRequireType=0;

				}
				break;
			case 8:
				// The first byte is passed on as the track flag and the rest as the payload. For
				// example, {0x04, 0x02, ..., 0x03} gives the flag 0x04.
				if (ReaderState.ready) {
					if (checkFormat(data)) {
						byte TrackFlag = data[0];
						byte[] real_data = new byte[data.length - 1];
						
						System.arraycopy(data, 1, real_data, 0, real_data.length);
						controller.onCardReadStart();
						callback.onCardData(TrackFlag, real_data);
						} else {
							return false;
						}
				}
				break;
			case 23:
				// Same as case 8 but with no ready check.
				if (checkFormat(data)) {
					byte TrackFlag = data[0];
					byte[] real_data = new byte[data.length - 1];
					
					System.arraycopy(data, 1, real_data, 0, real_data.length);
					controller.onCardReadStart();
					callback.onCardData(TrackFlag, real_data);
				} else {
					return false;
				}
				break;
			case 9:
				{
					str = new String(data);
					
					// Only the text markers are checked here, not the format; a match is forwarded
					// with reply code 3.
					if ((str.startsWith("IDT")) || (str.indexOf("SPP") > 0)) {
						ReaderController.log ("DadaManage>>>>",">>>>>> ReceiveCommandReturn");
						ReaderController.log ("DadaManage>>>>cmdUnknown",">>>>>> data received");
						
						ReaderState.commandId = 0;
						ReaderState.commandRequireType=0;
						controller.sendReply(3,data);
					} else {
						return false;
					}
				}
				break;
			case 13:
				{
					if (checkFormat(data)) {
						ReaderController.log ("DadaManage>>>>",">>>>>> ReceiveCommandReturn");
						controller.onCommandReceived();
						ReaderController.log ("DadaManage>>>>cmdUnknown",">>>>>> data received");
						
						ReaderState.commandId = 0;
						ReaderState.commandRequireType=0;
					} else
					{
						return false;
					}
				}
				break;
			case 22:
				if (ReaderState.ready) {
					// Counts frames whose first byte is 6 or 21, and keeps the first one in
					// savedData. Example: 0x06 and then 0x15 make count 1 and then 2, which
					// completes the command and resets count. Other frames are logged but not
					// counted.
					if (6 == data[0] || 21 == data[0]) {
						if (count == 0)
							{
							savedData = data;
							}
						count++;
					}
					
					ReaderController.log ("DadaManage>>>>ProcessCommandResult:","******* ID=" + ReaderState.commandId + ",data=" + ByteUtil.toHex(data));
					if (count >= 2) {
						count = 0;
						
						ReaderController.log ("DadaManage>>>>",">>>>>> ReceiveCommandReturn");
						controller.onCommandReceived();
						ReaderController.log ("DadaManage>>>>cmdUnknown",">>>>>> data received");
						
						ReaderState.commandId = 0;
						ReaderState.commandRequireType=0;
					}
				}
				break;
			case 24:
				// This case has no ready check. A one-byte frame counts if it is 6 or 21.
				if (data.length == 1)
					{
					if ((6 == data[0]) || (21 == data[0])) {
						ReaderController.log ("TestCommand: result = " + ByteUtil.toHex(data));
						if (count == 0) {
							savedData = data;
						}
						count++;
					}
					} else if (data.length > 1) {
						// A longer frame counts only if its first byte is 6, its second is 2 and
						// its second-to-last is 3. The logged inner text drops two bytes from each
						// end; for example, {6, 2, 'A', 'B', 3, x} logs "AB".
						if ((6 == data[0]) && (2 == data[1]) && (3 == data[(data.length - 2)])) {
							try {
								byte[] temp = new byte[data.length - 4];
								System.arraycopy(data, 2, temp, 0, data.length - 4);
								
								ReaderController.log ("TestCommand: String Result = " + new String(temp));
								ReaderController.log ("TestCommand: Hex Result = " + ByteUtil.toHex(temp));
							} catch (Exception ex) {
							}
							
							if (count == 0) {
								savedData = data;
							}
							count++;
						}
					}
				
				ReaderController.log ("DadaManage>>>>ProcessCommandResult:","******* ID=" + ReaderState.commandId + ",data=" + ByteUtil.toHex(data));
				if (count >= 2) {
					count = 0;
					ReaderController.log ("DadaManage>>>>",">>>>>> ReceiveCommandReturn");
					controller.onCommandReceived();
					ReaderController.log ("DadaManage>>>>cmdUnknown",">>>>>> data received");
					ReaderController.log("TestCommand succeeded.");
					ReaderState.commandId = 0;
					ReaderState.commandRequireType=0;
				}
				break;
			case 30:
				// No checks are made; the frame is forwarded with reply code 5.
				ReaderController.log ("DadaManage>>>>",">>>>>> ReceiveCommandReturn");
				ReaderController.log ("DadaManage>>>>cmdUnknown",">>>>>> data received");
				
				ReaderState.commandId = 0;
				ReaderState.commandRequireType=0;
				controller.sendReply(5,data);
				break;
			// Unknown ids are ignored and the frame still counts as handled.
			default:
				break;
		}
		return true;
	}
	
	private boolean checkFormat(byte[] data)
	{
		ReaderController.log ("DadaManage>>>>>>>>checkFormat",":commandRequireType=" + ReaderState.commandRequireType);
		
		String temp = null;
		boolean result = false;
		switch (ReaderState.commandRequireType)
		{
			case 1: 
				// Besides accepting a frame that ends in byte 13, a match clears commandId and
				// sets require type 6, so the next check of this kind returns false.
				if ((data.length >= 2) && (data[(data.length - 1)] == 13))
				{
					ReaderState.commandId = 0;
					
					ReaderState.commandRequireType = 6;
					
					result = true;
				} else {
					result = false;
				} 
				break;
			case 2: 
				// Types 2 and 3 accept a frame whose first byte is 6 or 21.
				if ((6 == data[0]) || (21 == data[0])) {
					result = true;
				}
				break;
			case 3: 
				if ((6 == data[0]) || (21 == data[0])) {
					result = true;
				}
				break;
			case 4: 
				if (data.length < 2)
				{
					result = false;
				}
				else
				{
					byte temp_byte = (byte)(data[0] & 0x00000004);
					
					byte[] payload = new byte[data.length - 1];
					
					System.arraycopy(data, 1, payload, 0, payload.length);
					
					String payloadHex = ByteUtil.toHex(payload);
					
					String payloadText = new String (payload);

					// Rejects a short power-up string: a payload under 15 characters that either
					// has "TSPPMSR" starting at index 0 to 2 or begins with the text marker.
					if ((((payloadText.indexOf("TSPPMSR") >= 0) && (payloadText.indexOf("TSPPMSR") <= 2)) || (payloadText.startsWith("IDT"))) && (payloadText.length() < 15))
					{
						ReaderController.log ("**Card Data**", "***Ignore the power up string***");
						return false;
					}
					
					// Applies the same framing test as processResult's promotion step; a failure
					// is only logged and leaves the result false.
					if ((temp_byte == 0) && 
						(!payloadHex.endsWith("0d")))
					{
						ReaderController.log ("DadaManage>>checkForamt>> Data Not ends with 0d,<" + ByteUtil.toHex(data) + ">");
						ReaderController.log ("**Card Data**", "***Not end with 0d***");
					}
					else if ((temp_byte == ((byte)0x00000004)) && 
						((!payloadHex.startsWith("02")) || 
						(!payloadHex.endsWith("03"))))
					{
						ReaderController.log ("DadaManage>>>> Data Not ends with 03,<" + ByteUtil.toHex(data) + ">");
						ReaderController.log ("**Card Data**", "***Not end with 03***");
					}
					else
					{
						result = true;
					}
				}
				break;
			case 6: 
				// Clears the pending command but always reports a failed check.
				ReaderState.commandId = 0;
				break;
			case 5: 
				temp = new String(data);
				// Accepts text of at least two characters that contains one of the reader-type
				// markers.
				if ((temp.length() >= 2) && (
					(temp.contains("100")) || (temp.startsWith("IDT")) || (temp.contains("SPP"))))
				{
					result = true;
				}
				break;
			default:
				break;
		}
		return result;
	}
}

/*
 * Getters and setters for the shared read settings a host screen keeps, plus closeSubView to
 * return from a sub-screen.
 */
package reader.api.blue.demo;

import reader.api.blue.type.BankType;

public interface IReaderActivity {

	boolean getDisplayPC();
	void setDisplayPC(boolean isDisplay);
	
	BankType getBankType();
	void setBankType(BankType bank);
	
	int getStartAddress();
	void setStartAddress(int address);
	
	int getReadLength();
	void setReadLength(int length);
	
	int getResponseTimeout();
	void setResponseTimeout(int millSeconds);

	void closeSubView();
	
}

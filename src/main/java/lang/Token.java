package lang;

import java.util.ArrayList;
import java.util.List;

/** A symbol read from the source. Symbols of the same name share one number. */
public final class Token {
	// the names of the symbols, by number
	private static final List names = new ArrayList();
	/**
	 * type and val are stored in one cell word, type in the high half.
	 */
	public final int type;
	public final int val;

	public Token(int type, int val){
		this.type = type;
		this.val = val;
	}

	// the number of the symbol with this name, a new one for a new name
	public static synchronized int number(String name){
		int val = names.indexOf(name);
		if(val < 0){
			val = names.size();
			names.add(name);
		}
		return val;
	}

	@Override
	public final String toString(){
		// Valid only for a val that number handed out.
		return (String)names.get(val);
	}
}

/*
 * Reads three shorts from a stream into kind, code and value, and execute hands kind-0 records to
 * Screens.giveReward.
 */
import java.io.DataInputStream;
import java.io.IOException;

final class Action {

	int kind;
	int code;
	int value;

	Action(Sequence quest) {
	}
	
	public final void readFrom(DataInputStream stream) throws IOException {

		kind = stream.readShort();
		code = stream.readShort();
		value = stream.readShort();
		if (value < 0) {
			value += 65536; //read as unsigned short
		}
	}

	final void execute() {

		switch (kind) {
		case 0: //open screen
			if (code == 41 || code == 42) {
			}
			else {
				// Every code except 41 and 42 drops by one first, e.g. 5 is passed as 4.
				code--;
			}
			Screens.giveReward(code, value, null);
			break;
		default:
			break;
		}
	}
}

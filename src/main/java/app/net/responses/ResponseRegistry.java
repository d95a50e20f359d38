/*
 * Builds the table of response packets this program knows, with every entry added in the
 * constructor under the registry name "Responses". Each entry pairs a response class with a fixed
 * short id, an encryption mode, a false flag and a static read method that builds an instance from
 * a buffer. Because the constructor does all the registering, the table is complete as soon as an
 * instance exists. Response classes come from three places: the shared library, the extra
 * subpackage, and this same package for every name without an import.
 */
package app.net.responses;

import CommonLibrary.Serialization.PacketRegistry;
import CommonLibrary.crypto.EncryptionMode;
import CommonLibrary.network.responses.Response0;
import CommonLibrary.network.responses.Response1;
import CommonLibrary.network.responses.Response2;
import CommonLibrary.network.responses.Response67;
import app.net.responses.extra.Response20;
import app.net.responses.extra.Response24;
import app.net.responses.extra.Response25;
import app.net.responses.extra.Response26;
import app.net.responses.extra.Response27;
import app.net.responses.extra.Response28;
import app.net.responses.extra.Response29;
import app.net.responses.extra.Response45;
import app.net.responses.extra.Response62;
import app.net.responses.extra.Response63;

/**
 * Keeps no state of its own; every entry is handed to the parent registry through register.
 */
public class ResponseRegistry extends PacketRegistry {
	/**
	 * Registers the responses in ascending id order, and each id and each class appears only once
	 * in this list, so a new response needs an id not used here.
	 */
	public ResponseRegistry() {
		// The name given to the parent marks this registry as the one holding responses.
		super("Responses");
		// Each response type is registered with its wire id, encryption mode and decoder.
		register(Response0.class, (short) 0, EncryptionMode.UNENCRYPTED, false, Response0::read);
		// The fourth argument is false for every entry in this list.
		register(Response1.class, (short) 1, EncryptionMode.UNENCRYPTED, false, Response1::read);
		register(Response2.class, (short) 2, EncryptionMode.UNENCRYPTED, false, Response2::read);
		// From here on the mode is SYMMETRICAL except at id 60, and names such as Response3 that
		// have no import resolve to classes in this same package.
		register(Response3.class, (short) 3, EncryptionMode.SYMMETRICAL, false, Response3::read);
		register(Response4.class, (short) 4, EncryptionMode.SYMMETRICAL, false, Response4::read);
		register(Response5.class, (short) 5, EncryptionMode.SYMMETRICAL, false, Response5::read);
		register(Response6.class, (short) 6, EncryptionMode.SYMMETRICAL, false, Response6::read);
		register(Response7.class, (short) 7, EncryptionMode.SYMMETRICAL, false, Response7::read);
		register(Response8.class, (short) 8, EncryptionMode.SYMMETRICAL, false, Response8::read);
		register(Response9.class, (short) 9, EncryptionMode.SYMMETRICAL, false, Response9::read);
		register(Response10.class, (short) 10, EncryptionMode.SYMMETRICAL, false, Response10::read);
		register(Response11.class, (short) 11, EncryptionMode.SYMMETRICAL, false, Response11::read);
		register(Response12.class, (short) 12, EncryptionMode.SYMMETRICAL, false, Response12::read);
		register(Response13.class, (short) 13, EncryptionMode.SYMMETRICAL, false, Response13::read);
		register(Response14.class, (short) 14, EncryptionMode.SYMMETRICAL, false, Response14::read);
		register(Response16.class, (short) 16, EncryptionMode.SYMMETRICAL, false, Response16::read);
		register(Response17.class, (short) 17, EncryptionMode.SYMMETRICAL, false, Response17::read);
		register(Response18.class, (short) 18, EncryptionMode.SYMMETRICAL, false, Response18::read);
		register(Response19.class, (short) 19, EncryptionMode.SYMMETRICAL, false, Response19::read);
		// Id 20, ids 24 to 29, and ids 45, 62 and 63 use classes imported from the extra
		// subpackage rather than this package.
		register(Response20.class, (short) 20, EncryptionMode.SYMMETRICAL, false, Response20::read);
		register(Response21.class, (short) 21, EncryptionMode.SYMMETRICAL, false, Response21::read);
		register(Response22.class, (short) 22, EncryptionMode.SYMMETRICAL, false, Response22::read);
		register(Response23.class, (short) 23, EncryptionMode.SYMMETRICAL, false, Response23::read);
		register(Response24.class, (short) 24, EncryptionMode.SYMMETRICAL, false, Response24::read);
		register(Response25.class, (short) 25, EncryptionMode.SYMMETRICAL, false, Response25::read);
		register(Response26.class, (short) 26, EncryptionMode.SYMMETRICAL, false, Response26::read);
		register(Response27.class, (short) 27, EncryptionMode.SYMMETRICAL, false, Response27::read);
		register(Response28.class, (short) 28, EncryptionMode.SYMMETRICAL, false, Response28::read);
		register(Response29.class, (short) 29, EncryptionMode.SYMMETRICAL, false, Response29::read);
		register(Response30.class, (short) 30, EncryptionMode.SYMMETRICAL, false, Response30::read);
		register(Response31.class, (short) 31, EncryptionMode.SYMMETRICAL, false, Response31::read);
		register(Response32.class, (short) 32, EncryptionMode.SYMMETRICAL, false, Response32::read);
		register(Response33.class, (short) 33, EncryptionMode.SYMMETRICAL, false, Response33::read);
		register(Response34.class, (short) 34, EncryptionMode.SYMMETRICAL, false, Response34::read);
		register(Response35.class, (short) 35, EncryptionMode.SYMMETRICAL, false, Response35::read);
		register(Response36.class, (short) 36, EncryptionMode.SYMMETRICAL, false, Response36::read);
		register(Response37.class, (short) 37, EncryptionMode.SYMMETRICAL, false, Response37::read);
		register(Response38.class, (short) 38, EncryptionMode.SYMMETRICAL, false, Response38::read);
		register(Response39.class, (short) 39, EncryptionMode.SYMMETRICAL, false, Response39::read);
		register(Response40.class, (short) 40, EncryptionMode.SYMMETRICAL, false, Response40::read);
		register(Response41.class, (short) 41, EncryptionMode.SYMMETRICAL, false, Response41::read);
		register(Response42.class, (short) 42, EncryptionMode.SYMMETRICAL, false, Response42::read);
		register(Response43.class, (short) 43, EncryptionMode.SYMMETRICAL, false, Response43::read);
		register(Response44.class, (short) 44, EncryptionMode.SYMMETRICAL, false, Response44::read);
		// This entry uses an extra-subpackage class, while its neighbours at 44 and 46 come from
		// this package.
		register(Response45.class, (short) 45, EncryptionMode.SYMMETRICAL, false, Response45::read);
		register(Response46.class, (short) 46, EncryptionMode.SYMMETRICAL, false, Response46::read);
		register(Response47.class, (short) 47, EncryptionMode.SYMMETRICAL, false, Response47::read);
		register(Response48.class, (short) 48, EncryptionMode.SYMMETRICAL, false, Response48::read);
		register(Response49.class, (short) 49, EncryptionMode.SYMMETRICAL, false, Response49::read);
		register(Response50.class, (short) 50, EncryptionMode.SYMMETRICAL, false, Response50::read);
		register(Response51.class, (short) 51, EncryptionMode.SYMMETRICAL, false, Response51::read);
		register(Response52.class, (short) 52, EncryptionMode.SYMMETRICAL, false, Response52::read);
		register(Response53.class, (short) 53, EncryptionMode.SYMMETRICAL, false, Response53::read);
		register(Response54.class, (short) 54, EncryptionMode.SYMMETRICAL, false, Response54::read);
		register(Response55.class, (short) 55, EncryptionMode.SYMMETRICAL, false, Response55::read);
		register(Response56.class, (short) 56, EncryptionMode.SYMMETRICAL, false, Response56::read);
		register(Response57.class, (short) 57, EncryptionMode.SYMMETRICAL, false, Response57::read);
		register(Response58.class, (short) 58, EncryptionMode.SYMMETRICAL, false, Response58::read);
		register(Response59.class, (short) 59, EncryptionMode.SYMMETRICAL, false, Response59::read);
		// Id 60 is the one UNENCRYPTED entry after id 2, even though every id around it is
		// SYMMETRICAL.
		register(Response60.class, (short) 60, EncryptionMode.UNENCRYPTED, false, Response60::read);
		register(Response61.class, (short) 61, EncryptionMode.SYMMETRICAL, false, Response61::read);
		// Ids 62 and 63 use extra-subpackage classes, with id 61 before them and id 64 after them
		// from this package.
		register(Response62.class, (short) 62, EncryptionMode.SYMMETRICAL, false, Response62::read);
		register(Response63.class, (short) 63, EncryptionMode.SYMMETRICAL, false, Response63::read);
		register(Response64.class, (short) 64, EncryptionMode.SYMMETRICAL, false, Response64::read);
		// Id 65 maps to the empty AccountDeletedResponse, whose payload size is zero and whose
		// read returns a new instance without reading the buffer, so no payload bytes are expected
		// for this id.
		register(AccountDeletedResponse.class, (short) 65, EncryptionMode.SYMMETRICAL, false, AccountDeletedResponse::read);
		register(Response66.class, (short) 66, EncryptionMode.SYMMETRICAL, false, Response66::read);
		// Id 67 is the highest one registered and comes from the shared library like ids 0 to 2,
		// but unlike them it is SYMMETRICAL.
		register(Response67.class, (short) 67, EncryptionMode.SYMMETRICAL, false, Response67::read);
	}
}

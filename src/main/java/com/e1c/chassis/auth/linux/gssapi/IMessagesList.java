package com.e1c.chassis.auth.linux.gssapi;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

/**
 * Localizable strings.
 */
@Localizable
interface IMessagesList {

	/**
	 * Factory.
	 */
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	/**
	 * Cannot load native library.
	 *
	 * @param libraryName
	 *            Library name.
	 * @param errorText
	 *            Error.
	 *
	 * @return Text.
	 */
	@DefaultString("Cannot load native library {0}. Error: {1}")
	String cannotLoadNativeLibrary(String libraryName, String errorText);
}

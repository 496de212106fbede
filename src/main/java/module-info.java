/**
 * Exports only the public API and opens it so the i18n factory can build its messages.
 */
module com.e1c.chassis.auth.linux.gssapi {

	requires com.e1c.g5i18n;
	requires transitive com.e1c.jcip.annotations;
	requires transitive com.e1c.annotations;
	requires org.slf4j;

	exports com.e1c.chassis.auth.linux.gssapi;
	opens com.e1c.chassis.auth.linux.gssapi to com.e1c.g5i18n;
}

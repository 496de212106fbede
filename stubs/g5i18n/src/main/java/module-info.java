// Stand-in for the maker's i18n module: default strings only, no bundles.
module com.e1c.g5i18n {
	exports com.e1c.g5.i18n;
}

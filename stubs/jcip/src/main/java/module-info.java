// Stand-in for the maker's module: its name over the served jcip annotations.
module com.e1c.jcip.annotations {
	requires transitive jcip.annotations;
}

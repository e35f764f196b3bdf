package tc2.user;

public enum Permission {
	read,
	write,	// for updating existing entities or adding morphemes/glosses
	newtext	// for adding new entities (phrases, etc)
}

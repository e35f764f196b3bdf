-- The central server's own data on PostgreSQL, loaded after tc2/schema.sql: the users that the
-- sign-in stand-in (stubs/) knows, groups 1 and 3, and the iso639 view that getLangCompletion reads.

-- user 0 is the anonymous user that SearchServlet falls back to without a sign-in
insert into tc2user (id, username, display_name) values (0, 'anonymous', 'Anonymous');
insert into tc2user (id, username, display_name) values (1, 'owner', 'Text Owner');
insert into tc2user (id, username, display_name) values (2, 'other', 'Other User');
insert into tc2user (id, username, display_name) values (3, 'admin', 'Administrator');

-- group 1 holds every new text and has no members; members of group 3 may do everything
insert into tc2group (id, groupname, owner_id) values (1, 'private', 3);
insert into tc2group (id, groupname, owner_id) values (3, 'administrators', 3);
insert into tc2group_members (group_id, user_id) values (3, 3);

create schema iso639;
create view iso639.names_view (iso_id, expanded_name, inverted_name) as
	select alpha3, cannon_name, cannon_name from language;

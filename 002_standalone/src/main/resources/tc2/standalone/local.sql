create table localremote (id bigint not null, last_updated timestamp not null, local_id bigint, remote_id bigint, primary key (id));
create table note (id bigint not null, text varchar(65536), primary key (id));

insert into tc2user (id, username, display_name) values (0, 'local', 'local user');
insert into tc2group (id, groupname, owner_id) values (1, 'local', 0);

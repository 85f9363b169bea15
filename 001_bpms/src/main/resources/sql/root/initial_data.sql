-- Initial data of a fresh database (the schema comes from the JPA mappings).
-- One organisation: the root group, its administrator (the user the bundled archives are imported as,
-- id 0-9), with the system and user-group administrator authorities. Password "admin", as SHA-256 hex.
insert into qgroup (id, name, email, parent_qgroup_id) values (next value for qgroup_id_seq, 'Root', 'root@example.com', null);

insert into quser (id, email, name, encoded_password, primary_qgroup_id)
  select next value for quser_id_seq, 'admin@example.com', 'Administrator',
    '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918', g.id from qgroup g where g.parent_qgroup_id is null;

insert into membership (id, quser_id, qgroup_id, role)
  select next value for membership_id_seq, u.id, g.id, '_leader' from quser u, qgroup g
  where u.email = 'admin@example.com' and g.parent_qgroup_id is null;

-- authority is the ordinal of SystemAuthority.Type: 0 SYSTEM_ADMINISTRATOR, 2 USER_GROUP_ADMINISTRATOR
insert into system_authority (id, authority, quser_id)
  select next value for system_authority_id_seq, 0, u.id from quser u where u.email = 'admin@example.com';
insert into system_authority (id, authority, quser_id)
  select next value for system_authority_id_seq, 2, u.id from quser u where u.email = 'admin@example.com';

-- the row QuserService locks while users are added
insert into lock (id) values ('USER_MANAGEMENT');

-- the newest data version: no update script or converter runs on a fresh database
insert into system_metadata (key, value) values ('data_version', '52');

-- Several users share credentials: each user belongs to a group, each credential to the group of
-- the user who created it, and every user of a group sees the group's credentials, also after their
-- creator is deleted.

create table user_to_group_mappings (
    servicebroker_user_name text primary key,
    group_uuid text not null
);

create table credential_to_group_mappings (
    service_user_name text primary key references bindings on delete cascade,
    group_uuid text not null
);

-- a new credential joins its creator's group
create function map_credential_to_group() returns trigger
    language plpgsql as $$
begin
    insert into credential_to_group_mappings (service_user_name, group_uuid)
        select new.service_user_name, group_uuid from user_to_group_mappings
        where servicebroker_user_name = new.servicebroker_user_name;
    return new;
end
$$;

create trigger bindings_to_group after insert on bindings
    for each row execute function map_credential_to_group();

-- the credentials the caller may see: those of the caller's group
create or replace function caller_credentials() returns setof text
    language sql stable as $$
    select c.service_user_name from credential_to_group_mappings c
        join user_to_group_mappings u on u.group_uuid = c.group_uuid
        where u.servicebroker_user_name = session_user;
$$;

-- creates a login role in sbss_user that joins the caller's group
create function add_user(p_name text, p_password text) returns void
    language plpgsql security definer set search_path = sys_xs_sbss, public, pg_temp as $$
declare
    caller_group text := (select group_uuid from user_to_group_mappings where servicebroker_user_name = session_user);
begin
    if caller_group is null then
        raise exception 'User % belongs to no group', session_user;
    end if;
    execute format('create role %I login password %L in role sbss_user', p_name, p_password);
    insert into user_to_group_mappings (servicebroker_user_name, group_uuid) values (p_name, caller_group)
        on conflict (servicebroker_user_name) do update set group_uuid = excluded.group_uuid;
    perform audit('normal', format('added user %s', p_name));
end
$$;

-- removes a user of the caller's group; the group keeps the user's credentials
create function delete_user(p_name text) returns void
    language plpgsql security definer set search_path = sys_xs_sbss, public, pg_temp as $$
begin
    if not exists (select 1 from user_to_group_mappings u join user_to_group_mappings c on c.group_uuid = u.group_uuid
            where u.servicebroker_user_name = p_name and c.servicebroker_user_name = session_user) then
        raise exception 'User % is not in the group of %', p_name, session_user;
    end if;
    delete from user_to_group_mappings where servicebroker_user_name = p_name;
    execute format('drop role %I', p_name);
    perform audit('normal', format('deleted user %s', p_name));
end
$$;

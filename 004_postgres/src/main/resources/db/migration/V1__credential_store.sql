-- The credential store of schema sys_xs_sbss. Flyway runs this with search_path set to the schema.
-- The API functions run with their owner's rights (security definer), so a restricted user needs
-- only usage on the schema; they know their caller by session_user.

create type audit_level_type as enum ('silent', 'normal', 'verbose');

-- the settings that change_config sets; one row
create table config (
    id int primary key default 1 check (id = 1),
    username_entropy_bytes int not null default 50,
    password_entropy_bytes int not null default 20,
    salt_entropy_bytes int not null default 12,
    max_fail_attempts int not null default 5,
    max_creds_per_binding int not null default 1,
    audit_level audit_level_type not null default 'normal'
);
insert into config default values;

-- one credential each; the password is kept only as a salted hash
create table bindings (
    service_user_name text primary key,
    password_hash bytea not null,
    password_salt bytea not null,
    instance_id text not null,
    binding_id text not null,
    service_id text,
    plan_id text,
    app_guid text,
    subaccount_id text,
    servicebroker_user_name text not null,
    failed_attempts int not null default 0,
    created_at timestamptz not null default now()
);
create index bindings_instance_binding on bindings (instance_id, binding_id);

create function change_config(p_username_entropy_bytes int, p_password_entropy_bytes int, p_salt_entropy_bytes int,
        p_max_fail_attempts int, p_max_creds_per_binding int, p_audit_level audit_level_type) returns void
    language sql set search_path = sys_xs_sbss, pg_temp as $$
    update config set username_entropy_bytes = p_username_entropy_bytes, password_entropy_bytes = p_password_entropy_bytes,
        salt_entropy_bytes = p_salt_entropy_bytes, max_fail_attempts = p_max_fail_attempts,
        max_creds_per_binding = p_max_creds_per_binding, audit_level = p_audit_level;
$$;

-- writes to the server log when the configured audit level reaches p_level
create function audit(p_level audit_level_type, p_message text) returns void
    language plpgsql as $$
begin
    if (select audit_level from config) >= p_level then
        raise log 'SBSS audit (%): %', session_user, p_message;
    end if;
end
$$;

-- the credentials the caller may see: those the caller created
create function caller_credentials() returns setof text
    language sql stable as $$
    select service_user_name from bindings where servicebroker_user_name = session_user;
$$;

create function hash_password(p_password text, p_salt bytea) returns bytea
    language sql immutable as $$
    select digest(convert_to(p_password, 'UTF8') || p_salt, 'sha256');
$$;

create function create_credential(p_instance_id text, p_binding_id text, p_service_id text, p_plan_id text,
        p_app_guid text, p_subaccount_id text, out username text, out password text)
    language plpgsql as $$
declare
    settings config;
    salt bytea;
begin
    select * into settings from config;
    if (select count(*) from bindings where instance_id = p_instance_id and binding_id = p_binding_id
            and service_user_name in (select caller_credentials())) >= settings.max_creds_per_binding then
        raise exception 'Maximum number of credentials (%) for instance % and binding % reached',
            settings.max_creds_per_binding, p_instance_id, p_binding_id;
    end if;
    username := encode(gen_random_bytes(settings.username_entropy_bytes), 'hex');
    password := encode(gen_random_bytes(settings.password_entropy_bytes), 'hex');
    salt := gen_random_bytes(settings.salt_entropy_bytes);
    insert into bindings (service_user_name, password_hash, password_salt, instance_id, binding_id, service_id, plan_id,
            app_guid, subaccount_id, servicebroker_user_name)
        values (username, hash_password(password, salt), salt, p_instance_id, p_binding_id, p_service_id, p_plan_id,
            p_app_guid, p_subaccount_id, session_user);
    perform audit('normal', format('created credential %s for instance %s and binding %s', username, p_instance_id, p_binding_id));
end
$$;

-- the caller's credential if the password is right and it is not locked; counts failed attempts
create function check_credential(p_username text, p_password text) returns setof bindings
    language plpgsql as $$
declare
    credential bindings;
    max_fail int := (select max_fail_attempts from config);
begin
    select * into credential from bindings
        where service_user_name = p_username and service_user_name in (select caller_credentials());
    if not found then
        perform audit('normal', format('failed validation of unknown credential %s', p_username));
    elsif credential.failed_attempts > max_fail then
        perform audit('normal', format('failed validation of locked credential %s', p_username));
    elsif credential.password_hash = hash_password(p_password, credential.password_salt) then
        update bindings set failed_attempts = 0 where service_user_name = p_username;
        perform audit('verbose', format('validated credential %s', p_username));
        return next credential;
    else
        update bindings set failed_attempts = failed_attempts + 1 where service_user_name = p_username;
        perform audit('normal', format('failed validation of credential %s', p_username));
        if credential.failed_attempts + 1 > max_fail then
            perform audit('normal', format('locked credential %s', p_username));
        end if;
    end if;
end
$$;

create function drop_credentials(p_instance_id text, p_binding_id text, p_all_bindings boolean) returns int
    language plpgsql as $$
declare
    dropped int;
begin
    delete from bindings where instance_id = p_instance_id and (p_all_bindings or binding_id = p_binding_id)
        and service_user_name in (select caller_credentials());
    get diagnostics dropped = row_count;
    perform audit('normal', format('dropped %s credentials of instance %s and binding %s', dropped, p_instance_id,
        case when p_all_bindings then '(all)' else p_binding_id end));
    return dropped;
end
$$;

-- the API
create function create_binding_credential(p_instance_id text, p_binding_id text, out username text, out password text)
    language sql security definer set search_path = sys_xs_sbss, public, pg_temp as $$
    select * from create_credential(p_instance_id, p_binding_id, null, null, null, null);
$$;

create function create_extended_binding_credential(p_instance_id text, p_binding_id text, p_service_id text,
        p_plan_id text, p_app_guid text, out username text, out password text)
    language sql security definer set search_path = sys_xs_sbss, public, pg_temp as $$
    select * from create_credential(p_instance_id, p_binding_id, p_service_id, p_plan_id, p_app_guid, null);
$$;

create function create_binding_credential_v2(p_instance_id text, p_binding_id text, p_service_id text,
        p_plan_id text, p_app_guid text, p_subaccount_id text, out username text, out password text)
    language sql security definer set search_path = sys_xs_sbss, public, pg_temp as $$
    select * from create_credential(p_instance_id, p_binding_id, p_service_id, p_plan_id, p_app_guid, p_subaccount_id);
$$;

create function validate_binding_credential(p_username text, p_password text)
        returns table (instance_id text, binding_id text)
    language sql security definer set search_path = sys_xs_sbss, public, pg_temp as $$
    select instance_id, binding_id from check_credential(p_username, p_password);
$$;

create function validate_extended_binding_credential(p_username text, p_password text)
        returns table (instance_id text, binding_id text, service_id text, plan_id text, app_guid text)
    language sql security definer set search_path = sys_xs_sbss, public, pg_temp as $$
    select instance_id, binding_id, service_id, plan_id, app_guid from check_credential(p_username, p_password);
$$;

create function validate_binding_credential_v2(p_username text, p_password text)
        returns table (instance_id text, binding_id text, service_id text, plan_id text, app_guid text, subaccount_id text)
    language sql security definer set search_path = sys_xs_sbss, public, pg_temp as $$
    select instance_id, binding_id, service_id, plan_id, app_guid, subaccount_id from check_credential(p_username, p_password);
$$;

create function drop_binding_credential(p_instance_id text, p_binding_id text) returns int
    language sql security definer set search_path = sys_xs_sbss, public, pg_temp as $$
    select drop_credentials(p_instance_id, p_binding_id, false);
$$;

create function drop_all_binding_credentials(p_instance_id text) returns int
    language sql security definer set search_path = sys_xs_sbss, public, pg_temp as $$
    select drop_credentials(p_instance_id, null, true);
$$;

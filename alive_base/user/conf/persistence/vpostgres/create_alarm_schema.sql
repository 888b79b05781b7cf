-- Schema of the vcopsdb database (PostgreSQL), run once as user vcops through psql when the
-- version table is missing. Ids that the DAOs bind through the uuid converter are uuid columns,
-- times are bigint milliseconds since the epoch (0 = not set for cancel times), internal ids are
-- integer.

-- Upgrade bookkeeping: UpgradeActionExecutorManager reads and writes the row with version_id 1,
-- CentralSqlDbUpgrade the row with major 1 and minor 0 (create_historicaldb_seed_data.sql).
CREATE TABLE version (
    version_id integer PRIMARY KEY,
    major      integer NOT NULL,
    minor      integer NOT NULL,
    build      integer NOT NULL,
    UNIQUE (major, minor)
);

-- Resources (ResourceSqlDao, ResourceDataServiceSqlImpl). internal_id is drawn from
-- resource_id_seq, which getNextResourceIdFromDB and setNextResourceIdForMigration use directly.
CREATE SEQUENCE resource_id_seq;

CREATE TABLE resource (
    resource_id                 uuid PRIMARY KEY,
    internal_id                 integer NOT NULL DEFAULT nextval('resource_id_seq') UNIQUE,
    adapter_kind                varchar,
    resource_kind               varchar,
    resource_name               varchar,
    resource_key                text,
    resource_flag               varchar,
    relationships               text,
    adapters                    text,
    metric_ids                  integer[],
    credential_id               uuid,
    ciq_last_compute_time       bigint,
    ciq_bg_last_compute_time    bigint,
    ciq_pre_last_compute_time   bigint,
    certificate_ids             text,
    creation_time               bigint,
    dt_enabled                  boolean,
    latitude                    double precision,
    longitude                   double precision,
    monitoring_interval         integer,
    resource_kind_type          varchar,
    resource_kind_sub_type      varchar,
    early_warning_alert_enabled boolean,
    business_tier_info          text,
    group_settings              text,
    information                 text,
    last_maintenance_date       bigint,
    maintenance_expire_date     bigint,
    migration_source            varchar,
    maintenance_schedule_uuid   uuid
);
ALTER SEQUENCE resource_id_seq OWNED BY resource.internal_id;
CREATE INDEX resource_kind_idx ON resource (adapter_kind, resource_kind);
CREATE INDEX resource_flag_idx ON resource (resource_flag);
CREATE INDEX resource_credential_idx ON resource (credential_id);

-- Resource deletion queue (ResourceDeletionDataSqlDao); times are millis, -1 = not set.
CREATE TABLE resource_deletion (
    shardname              varchar NOT NULL,
    resourceid             integer NOT NULL,
    metric_purge_starttime bigint,
    metric_purge_endtime   bigint,
    alert_purgetime        bigint,
    his_purgetime          bigint,
    insert_time            bigint,
    PRIMARY KEY (shardname, resourceid)
);
CREATE INDEX resource_deletion_time_idx ON resource_deletion (shardname, insert_time);

-- Adapter kind describe documents (AdapterKindDescribeDataServiceSqlImpl): uuid, key, XML text.
CREATE TABLE adapter_kind (
    adapter_kind_id uuid PRIMARY KEY,
    key             varchar NOT NULL UNIQUE,
    fields          text
);
CREATE INDEX adapter_kind_upper_key_idx ON adapter_kind (upper(key));

-- Credentials (CredentialSqlDao).
CREATE TABLE credential (
    credential_id       uuid PRIMARY KEY,
    credential_name     varchar,
    adapter_key         varchar,
    credential_kind_key varchar,
    fields              text,
    CONSTRAINT uniq_credential_name UNIQUE (credential_name, adapter_key, credential_kind_key)
);
CREATE INDEX credential_adapter_key_idx ON credential (lower(adapter_key));

CREATE TABLE adapter_credential (
    adapter_credential_id uuid PRIMARY KEY,
    user_name             varchar NOT NULL,
    user_password         text
);
CREATE INDEX adapter_credential_user_idx ON adapter_credential (user_name);

-- Collectors and collector groups (CollectorSqlDao, CollectorGroupSqlDao).
CREATE TABLE collector (
    collector_id      uuid PRIMARY KEY,
    internal_id       serial UNIQUE,
    collector_name    varchar,
    instance_id       varchar,
    collector_type    varchar,
    marked_for_delete boolean NOT NULL DEFAULT false,
    rebalancing_state varchar,
    need_rebalance    boolean NOT NULL DEFAULT false
);
CREATE INDEX collector_name_idx ON collector (lower(collector_name));

CREATE TABLE collector_adapter (
    collector_id        uuid NOT NULL,
    adapter_id          uuid NOT NULL,
    adapter_internal_id integer,
    PRIMARY KEY (collector_id, adapter_id)
);
CREATE INDEX collector_adapter_adapter_idx ON collector_adapter (adapter_id);
CREATE INDEX collector_adapter_adapter_int_idx ON collector_adapter (adapter_internal_id);

CREATE TABLE collector_group (
    collector_group_id   uuid PRIMARY KEY,
    collector_group_name varchar,
    is_default           boolean NOT NULL DEFAULT false,
    description          text,
    CONSTRAINT uniq_group_name UNIQUE (collector_group_name)
);

CREATE TABLE collector_group_collector (
    collector_group_id    uuid NOT NULL,
    collector_id          uuid NOT NULL,
    collector_internal_id integer,
    PRIMARY KEY (collector_group_id, collector_id),
    CONSTRAINT fk_group_collector_group FOREIGN KEY (collector_group_id)
        REFERENCES collector_group (collector_group_id) ON DELETE CASCADE
);
CREATE INDEX collector_group_collector_coll_idx ON collector_group_collector (collector_id);
CREATE INDEX collector_group_collector_int_idx ON collector_group_collector (collector_internal_id);

CREATE TABLE collector_group_adapter (
    collector_group_id  uuid NOT NULL,
    collector_id        uuid NOT NULL,
    adapter_id          uuid NOT NULL,
    adapter_internal_id integer,
    PRIMARY KEY (collector_group_id, collector_id, adapter_id),
    CONSTRAINT fk_group_adapter_collector FOREIGN KEY (collector_group_id, collector_id)
        REFERENCES collector_group_collector (collector_group_id, collector_id) ON DELETE CASCADE
);
CREATE INDEX collector_group_adapter_adapter_idx ON collector_group_adapter (adapter_id);
CREATE INDEX collector_group_adapter_int_idx ON collector_group_adapter (adapter_internal_id);

-- Maintenance schedules (MaintenanceScheduleSqlDao); times are millis.
CREATE TABLE maintenance_schedule (
    maintenance_schedule_id       uuid PRIMARY KEY,
    maintenance_schedule_key      varchar,
    start_time                    bigint,
    end_time                      bigint,
    date_from                     bigint,
    date_to                       bigint,
    cycle_count                   integer,
    schedule_type_info            text,
    schedule_time_zone            varchar,
    schedule_is_browser_time_zone boolean
);
CREATE INDEX maintenance_schedule_key_idx ON maintenance_schedule (lower(maintenance_schedule_key));

-- Performance records (PerformanceDataDao); start_time and duration in millis.
CREATE TABLE performance_data (
    node_id       varchar,
    namespace     varchar,
    function_name varchar,
    start_time    bigint,
    duration      bigint,
    arguments     text,
    stacktrace    text
);

-- Alarms (AlarmSqlDataDao); cancel_time_utc 0 = active.
CREATE TABLE alarm (
    alarm_id            uuid PRIMARY KEY,
    resource_id         integer NOT NULL,
    criticality         smallint,
    message_info        text,
    start_time_utc      bigint,
    update_time_utc     bigint,
    cancel_time_utc     bigint,
    symptom_def_id      varchar,
    symptom_id          varchar,
    type                smallint,
    subtype             smallint,
    is_kpi              boolean,
    is_external         boolean,
    is_local            boolean,
    origin_type         smallint,
    event_type          smallint,
    attr_key_id         integer,
    target_attr_key_id  integer,
    violation           text,
    all_symptom_def_ids text,
    fault_info          text
);
CREATE INDEX alarm_resource_idx ON alarm (resource_id, start_time_utc);
CREATE INDEX alarm_cancel_time_idx ON alarm (cancel_time_utc);

-- Alerts (AlertSqlDataDao, AlertSqlQueryBuilder).
CREATE TABLE alert (
    alert_id                uuid PRIMARY KEY,
    resource_id             integer NOT NULL,
    criticality             smallint,
    info                    text,
    start_time_utc          bigint,
    update_time_utc         bigint,
    cancel_time_utc         bigint,
    cancel_handled_time_utc bigint,
    alert_type              smallint,
    subtype                 smallint,
    alert_def_id            varchar,
    impact                  smallint,
    contributing_alarms     text,
    state_history           text,
    alert_state             smallint,
    owner                   uuid,
    suspend_until_utc       bigint
);
CREATE INDEX alert_resource_idx ON alert (resource_id, start_time_utc);
CREATE INDEX alert_cancel_time_idx ON alert (cancel_time_utc);
CREATE INDEX alert_def_idx ON alert (alert_def_id);

-- Alert notes (AlertNoteSqlDataDao, AlertNoteSqlQueryBuilder).
CREATE TABLE alert_note (
    alert_note_id     uuid PRIMARY KEY,
    resource_id       integer,
    alert_id          uuid,
    creation_time_utc bigint,
    alert_note_type   smallint,
    user_id           uuid,
    note              text
);
CREATE INDEX alert_note_resource_idx ON alert_note (resource_id, creation_time_utc);
CREATE INDEX alert_note_alert_idx ON alert_note (alert_id);

-- Root causes of alerts (RootCauseSqlDaoImpl).
CREATE TABLE root_cause (
    alert_id        uuid PRIMARY KEY,
    resource_id     integer,
    root_cause_data text
);
CREATE INDEX root_cause_resource_idx ON root_cause (resource_id);

CREATE TABLE root_cause_resource_stats (
    alert_id    uuid NOT NULL,
    resource_id integer NOT NULL,
    total_count integer,
    PRIMARY KEY (alert_id, resource_id)
);

CREATE TABLE root_cause_symptom_stats (
    alert_id          uuid NOT NULL,
    symptom_id        varchar NOT NULL,
    total_count       integer,
    total_affect_size double precision,
    PRIMARY KEY (alert_id, symptom_id)
);

-- Localized names joined by the alarm, alert and alert note queries (AlarmDBNameSqlDataDao).
-- The column order matters: the DAO inserts without a column list.
CREATE TABLE resource_id_name (
    resource_id       integer PRIMARY KEY,
    resource_name     varchar,
    resource_kind_key varchar
);

CREATE TABLE resource_kind_name (
    resource_kind_key varchar NOT NULL,
    locale            varchar NOT NULL,
    name              varchar,
    PRIMARY KEY (resource_kind_key, locale)
);

CREATE TABLE alert_definition_name (
    alert_def_id varchar NOT NULL,
    locale       varchar NOT NULL,
    name         varchar,
    PRIMARY KEY (alert_def_id, locale)
);

CREATE TABLE symptom_definition_name (
    symptom_def_id varchar NOT NULL,
    locale         varchar NOT NULL,
    name           varchar,
    PRIMARY KEY (symptom_def_id, locale)
);

CREATE TABLE user_name (
    id   uuid PRIMARY KEY,
    name varchar
);

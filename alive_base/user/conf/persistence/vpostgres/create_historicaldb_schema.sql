-- Historical data schema (HistoricalDataSqlDao) of the vcopsdb database, run once as user vcops
-- through psql after create_alarm_schema.sql. Times are bigint milliseconds since the epoch; an
-- open period ends at 9999999999999. Periods are inclusive at both ends (the DAO queries use
-- BETWEEN), so a period that is followed by another one ends 1 ms before the next one starts.
-- The version of a historical resource is the text of a period_start_time.

-- Lookup tables: categories (RESOURCE_ELEMENT, RESOURCE_PROPERTY), value types (STRING, NUMBER),
-- properties and their instances, relation types. Rows are added on demand by the upsert views.
CREATE TABLE hd_property_category (
    property_category_id serial PRIMARY KEY,
    property_category    text NOT NULL UNIQUE
);

CREATE TABLE hd_property_type (
    property_type_id serial PRIMARY KEY,
    property_type    text NOT NULL UNIQUE
);

-- property_name is the instance name without instance indexes: "cpu:1|speed" is an instance of
-- the property "cpu|speed".
CREATE TABLE hd_property (
    property_id          serial PRIMARY KEY,
    property_name        text NOT NULL,
    property_category_id integer NOT NULL REFERENCES hd_property_category (property_category_id),
    property_type_id     integer NOT NULL REFERENCES hd_property_type (property_type_id),
    UNIQUE (property_name, property_category_id, property_type_id)
);

CREATE TABLE hd_property_instance (
    property_instance_id   uuid PRIMARY KEY,
    property_id            integer NOT NULL REFERENCES hd_property (property_id),
    property_instance_name text NOT NULL,
    UNIQUE (property_id, property_instance_name)
);
CREATE INDEX hd_property_instance_name_idx ON hd_property_instance (property_instance_name);

CREATE TABLE hd_relation_type (
    relation_type_id serial PRIMARY KEY,
    relation_type    text NOT NULL UNIQUE
);

-- One row per historical resource.
CREATE TABLE hd_resource (
    resource_id   uuid PRIMARY KEY,
    internal_id   integer,
    creation_time bigint,
    deletion_time bigint,
    adapter_kind  text,
    resource_kind text,
    resource_name text
);
CREATE INDEX hd_resource_internal_id_idx ON hd_resource (internal_id);

-- Value periods of the resource elements and properties of each resource.
CREATE TABLE hd_resource_property_history (
    resource_id           uuid NOT NULL,
    property_instance_id  uuid NOT NULL,
    period_start_time     bigint NOT NULL,
    period_end_time       bigint NOT NULL DEFAULT 9999999999999,
    property_value_string text,
    PRIMARY KEY (resource_id, property_instance_id, period_start_time)
);
CREATE INDEX hd_resource_property_history_time_idx
    ON hd_resource_property_history (resource_id, period_start_time, period_end_time);
CREATE INDEX hd_resource_property_history_instance_idx
    ON hd_resource_property_history (property_instance_id);

-- Periods in which resource_id holds a relation of relation_type_id to relation_resource_id.
CREATE TABLE hd_resource_relationship_history (
    resource_id          uuid NOT NULL,
    relation_resource_id uuid NOT NULL,
    relation_type_id     integer NOT NULL REFERENCES hd_relation_type (relation_type_id),
    period_start_time    bigint NOT NULL,
    period_end_time      bigint NOT NULL DEFAULT 9999999999999,
    relation_internal_id integer,
    adapter_instance_id  integer,
    creation_time        bigint,
    PRIMARY KEY (resource_id, relation_resource_id, relation_type_id, period_start_time)
);
CREATE INDEX hd_resource_relationship_history_relation_idx
    ON hd_resource_relationship_history (relation_resource_id);

-- Indexes that the database maintenance task rebuilds through its script when next_rebuild_time
-- is due (HistoricalDataServiceSqlImpl.rebuildIndexes).
CREATE TABLE sys_schedule_index_rebuild (
    table_name              text NOT NULL,
    index_name              text NOT NULL,
    index_create_ddl        text NOT NULL,
    rebuild_interval        bigint NOT NULL DEFAULT 604800000,
    next_rebuild_time       bigint NOT NULL DEFAULT 0,
    last_rebuild_start_time bigint,
    last_rebuild_duration   bigint,
    last_rebuild_status     text,
    PRIMARY KEY (table_name, index_name)
);

-- Records a finished rebuild and schedules the next one; returns the number of rows updated.
CREATE FUNCTION sys_scheduled_index_rebuild_update_f(p_table_name text, p_index_name text,
        p_now bigint, p_last_rebuild_start_time bigint, p_last_rebuild_duration bigint,
        p_last_rebuild_status text)
RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
    v_count integer;
BEGIN
    UPDATE sys_schedule_index_rebuild
       SET last_rebuild_start_time = p_last_rebuild_start_time,
           last_rebuild_duration = p_last_rebuild_duration,
           last_rebuild_status = p_last_rebuild_status,
           next_rebuild_time = p_now + rebuild_interval
     WHERE table_name = p_table_name
       AND index_name = p_index_name;
    GET DIAGNOSTICS v_count = ROW_COUNT;
    RETURN v_count;
END $$;

-- Views --------------------------------------------------------------------------------------

CREATE VIEW hd_property_instance_v AS
SELECT pi.property_instance_id,
       p.property_id,
       p.property_name,
       pi.property_instance_name,
       pt.property_type,
       pc.property_category
FROM hd_property_instance pi
JOIN hd_property p
    ON p.property_id = pi.property_id
JOIN hd_property_type pt
    ON pt.property_type_id = p.property_type_id
JOIN hd_property_category pc
    ON pc.property_category_id = p.property_category_id;

CREATE VIEW hd_resource_property_history_v AS
SELECT h.resource_id,
       h.property_instance_id,
       piv.property_name,
       piv.property_instance_name,
       h.period_start_time,
       h.period_end_time,
       piv.property_type,
       piv.property_category,
       h.property_value_string
FROM hd_resource_property_history h
JOIN hd_property_instance_v piv
    ON piv.property_instance_id = h.property_instance_id;

-- Changes of the property values: ADD when a value starts without a value right before it,
-- MODIFY when it replaces one, DELETE when a value ends without a successor. The version id of
-- a change is its change time.
CREATE VIEW hd_resource_property_change_log_v AS
SELECT c.resource_id,
       c.property_instance_id,
       c.change_time,
       r.internal_id,
       piv.property_instance_name,
       piv.property_category,
       c.change_type,
       c.previous_value_string,
       c.current_value_string,
       c.change_time::text AS current_version_id,
       (SELECT k.property_value_string
          FROM hd_resource_property_history k
          JOIN hd_property_instance_v kp
              ON kp.property_instance_id = k.property_instance_id
         WHERE k.resource_id = c.resource_id
           AND kp.property_instance_name = 'ResourceKey'
           AND kp.property_category = 'RESOURCE_ELEMENT'
           AND k.period_start_time <= c.change_time
         ORDER BY k.period_start_time DESC
         LIMIT 1) AS resource_key
FROM (
    SELECT s.resource_id,
           s.property_instance_id,
           s.period_start_time AS change_time,
           CASE WHEN s.prev_end_time IS NULL OR s.prev_end_time < s.period_start_time - 1
                THEN 'ADD' ELSE 'MODIFY' END AS change_type,
           CASE WHEN s.prev_end_time IS NULL OR s.prev_end_time < s.period_start_time - 1
                THEN NULL ELSE s.prev_value END AS previous_value_string,
           s.property_value_string AS current_value_string
    FROM (
        SELECT h.*,
               lag(h.period_end_time) OVER w AS prev_end_time,
               lag(h.property_value_string) OVER w AS prev_value
        FROM hd_resource_property_history h
        WINDOW w AS (PARTITION BY h.resource_id, h.property_instance_id ORDER BY h.period_start_time)
    ) s
    UNION ALL
    SELECT s.resource_id,
           s.property_instance_id,
           s.period_end_time + 1 AS change_time,
           'DELETE' AS change_type,
           s.property_value_string AS previous_value_string,
           NULL AS current_value_string
    FROM (
        SELECT h.*,
               lead(h.period_start_time) OVER w AS next_start_time
        FROM hd_resource_property_history h
        WINDOW w AS (PARTITION BY h.resource_id, h.property_instance_id ORDER BY h.period_start_time)
    ) s
    WHERE s.period_end_time <> 9999999999999
      AND (s.next_start_time IS NULL OR s.next_start_time > s.period_end_time + 1)
) c
JOIN hd_resource r
    ON r.resource_id = c.resource_id
JOIN hd_property_instance_v piv
    ON piv.property_instance_id = c.property_instance_id;

-- Upsert views: the DAO writes through these; the INSTEAD OF triggers below do the work. ------

CREATE VIEW hd_resource_upsert_v AS
SELECT resource_id, internal_id, creation_time, deletion_time, adapter_kind, resource_kind,
       resource_name
FROM hd_resource;

CREATE VIEW hd_resource_property_upsert_v AS
SELECT resource_id, period_start_time, period_end_time, property_category, property_type,
       property_instance_name, property_value_string
FROM hd_resource_property_history_v;

-- action is ADD, DELETE or PURGE with input_time, or SYNC with the period times.
CREATE VIEW hd_resource_relationship_upsert_v AS
SELECT CAST(NULL AS text) AS action,
       CAST(NULL AS bigint) AS input_time,
       h.resource_id,
       h.relation_resource_id,
       rt.relation_type,
       h.relation_type_id,
       h.period_start_time,
       h.period_end_time,
       h.relation_internal_id,
       h.adapter_instance_id,
       h.creation_time
FROM hd_resource_relationship_history h
JOIN hd_relation_type rt
    ON rt.relation_type_id = h.relation_type_id;

-- Functions ----------------------------------------------------------------------------------

-- Id of a property instance, created with its category, type and property when missing.
CREATE FUNCTION hd_property_instance_id_f(p_category text, p_type text, p_instance_name text)
RETURNS uuid LANGUAGE plpgsql AS $$
DECLARE
    v_category_id integer;
    v_type_id     integer;
    v_property_id integer;
    v_instance_id uuid;
    v_name        text := regexp_replace(p_instance_name, ':[^|]*\|', '|', 'g');
BEGIN
    SELECT property_category_id INTO v_category_id
      FROM hd_property_category WHERE property_category = p_category;
    IF v_category_id IS NULL THEN
        INSERT INTO hd_property_category (property_category) VALUES (p_category)
            ON CONFLICT (property_category) DO NOTHING;
        SELECT property_category_id INTO v_category_id
          FROM hd_property_category WHERE property_category = p_category;
    END IF;

    SELECT property_type_id INTO v_type_id
      FROM hd_property_type WHERE property_type = p_type;
    IF v_type_id IS NULL THEN
        INSERT INTO hd_property_type (property_type) VALUES (p_type)
            ON CONFLICT (property_type) DO NOTHING;
        SELECT property_type_id INTO v_type_id
          FROM hd_property_type WHERE property_type = p_type;
    END IF;

    SELECT property_id INTO v_property_id
      FROM hd_property
     WHERE property_name = v_name
       AND property_category_id = v_category_id
       AND property_type_id = v_type_id;
    IF v_property_id IS NULL THEN
        INSERT INTO hd_property (property_name, property_category_id, property_type_id)
            VALUES (v_name, v_category_id, v_type_id)
            ON CONFLICT (property_name, property_category_id, property_type_id) DO NOTHING;
        SELECT property_id INTO v_property_id
          FROM hd_property
         WHERE property_name = v_name
           AND property_category_id = v_category_id
           AND property_type_id = v_type_id;
    END IF;

    SELECT property_instance_id INTO v_instance_id
      FROM hd_property_instance
     WHERE property_id = v_property_id
       AND property_instance_name = p_instance_name;
    IF v_instance_id IS NULL THEN
        v_instance_id := md5(p_category || '|' || p_type || '|' || p_instance_name)::uuid;
        INSERT INTO hd_property_instance (property_instance_id, property_id, property_instance_name)
            VALUES (v_instance_id, v_property_id, p_instance_name)
            ON CONFLICT DO NOTHING;
    END IF;
    RETURN v_instance_id;
END $$;

-- Id of a relation type, created when missing.
CREATE FUNCTION hd_relation_type_id_f(p_relation_type text)
RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
    v_type_id integer;
BEGIN
    SELECT relation_type_id INTO v_type_id
      FROM hd_relation_type WHERE relation_type = p_relation_type;
    IF v_type_id IS NULL THEN
        INSERT INTO hd_relation_type (relation_type) VALUES (p_relation_type)
            ON CONFLICT (relation_type) DO NOTHING;
        SELECT relation_type_id INTO v_type_id
          FROM hd_relation_type WHERE relation_type = p_relation_type;
    END IF;
    RETURN v_type_id;
END $$;

-- Inserts the resource or updates the given (non-null) columns of an existing one; the creation
-- time stays the earliest one given (a later version does not move it).
CREATE FUNCTION hd_resource_upsert_tf()
RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
    INSERT INTO hd_resource (resource_id, internal_id, creation_time, deletion_time,
                             adapter_kind, resource_kind, resource_name)
    VALUES (NEW.resource_id, NEW.internal_id, NEW.creation_time, NEW.deletion_time,
            NEW.adapter_kind, NEW.resource_kind, NEW.resource_name)
    ON CONFLICT (resource_id) DO UPDATE
       SET internal_id = COALESCE(EXCLUDED.internal_id, hd_resource.internal_id),
           creation_time = LEAST(EXCLUDED.creation_time, hd_resource.creation_time),
           deletion_time = COALESCE(EXCLUDED.deletion_time, hd_resource.deletion_time),
           adapter_kind = COALESCE(EXCLUDED.adapter_kind, hd_resource.adapter_kind),
           resource_kind = COALESCE(EXCLUDED.resource_kind, hd_resource.resource_kind),
           resource_name = COALESCE(EXCLUDED.resource_name, hd_resource.resource_name);
    RETURN NEW;
END $$;

CREATE TRIGGER hd_resource_upsert_t
    INSTEAD OF INSERT ON hd_resource_upsert_v
    FOR EACH ROW EXECUTE FUNCTION hd_resource_upsert_tf();

-- Records a property value from period_start_time on. A value equal to the one in effect at that
-- time is no change (no row counted). Otherwise the period in effect is cut 1 ms before the new
-- start, and the new value lasts until that period's end, the next recorded start, or the given
-- period_end_time, whichever comes first.
CREATE FUNCTION hd_resource_property_upsert_tf()
RETURNS trigger LANGUAGE plpgsql AS $$
DECLARE
    v_instance_id uuid;
    v_current     hd_resource_property_history%ROWTYPE;
    v_end         bigint := COALESCE(NEW.period_end_time, 9999999999999);
    v_next_start  bigint;
BEGIN
    v_instance_id := hd_property_instance_id_f(NEW.property_category, NEW.property_type,
                                               NEW.property_instance_name);

    SELECT * INTO v_current
      FROM hd_resource_property_history
     WHERE resource_id = NEW.resource_id
       AND property_instance_id = v_instance_id
       AND period_start_time <= NEW.period_start_time
     ORDER BY period_start_time DESC
     LIMIT 1
       FOR UPDATE;

    IF FOUND AND v_current.period_start_time = NEW.period_start_time THEN
        IF v_current.property_value_string IS NOT DISTINCT FROM NEW.property_value_string THEN
            RETURN NULL;
        END IF;
        UPDATE hd_resource_property_history
           SET property_value_string = NEW.property_value_string
         WHERE resource_id = NEW.resource_id
           AND property_instance_id = v_instance_id
           AND period_start_time = NEW.period_start_time;
        RETURN NEW;
    END IF;

    IF FOUND AND v_current.period_end_time >= NEW.period_start_time THEN
        IF v_current.property_value_string IS NOT DISTINCT FROM NEW.property_value_string THEN
            RETURN NULL;
        END IF;
        v_end := LEAST(v_end, v_current.period_end_time);
        UPDATE hd_resource_property_history
           SET period_end_time = NEW.period_start_time - 1
         WHERE resource_id = NEW.resource_id
           AND property_instance_id = v_instance_id
           AND period_start_time = v_current.period_start_time;
    ELSE
        SELECT MIN(period_start_time) INTO v_next_start
          FROM hd_resource_property_history
         WHERE resource_id = NEW.resource_id
           AND property_instance_id = v_instance_id
           AND period_start_time > NEW.period_start_time;
        IF v_next_start IS NOT NULL THEN
            v_end := LEAST(v_end, v_next_start - 1);
        END IF;
    END IF;

    INSERT INTO hd_resource_property_history (resource_id, property_instance_id,
                                              period_start_time, period_end_time,
                                              property_value_string)
    VALUES (NEW.resource_id, v_instance_id, NEW.period_start_time, v_end,
            NEW.property_value_string);
    RETURN NEW;
END $$;

CREATE TRIGGER hd_resource_property_upsert_t
    INSTEAD OF INSERT ON hd_resource_property_upsert_v
    FOR EACH ROW EXECUTE FUNCTION hd_resource_property_upsert_tf();

-- ADD opens a relation at input_time unless it is already open; DELETE ends the open relation
-- 1 ms before input_time (drops it when it opened at input_time or later); PURGE removes every
-- period of the relation; SYNC stores the given period as it is. A row that changes nothing is
-- not counted.
CREATE FUNCTION hd_resource_relationship_upsert_tf()
RETURNS trigger LANGUAGE plpgsql AS $$
DECLARE
    v_type_id integer;
    v_count   integer;
    v_total   integer := 0;
BEGIN
    v_type_id := hd_relation_type_id_f(NEW.relation_type);

    IF NEW.action = 'ADD' THEN
        UPDATE hd_resource_relationship_history
           SET relation_internal_id = COALESCE(NEW.relation_internal_id, relation_internal_id),
               adapter_instance_id = COALESCE(NEW.adapter_instance_id, adapter_instance_id)
         WHERE resource_id = NEW.resource_id
           AND relation_resource_id = NEW.relation_resource_id
           AND relation_type_id = v_type_id
           AND period_end_time = 9999999999999;
        GET DIAGNOSTICS v_count = ROW_COUNT;
        IF v_count > 0 THEN
            RETURN NULL;
        END IF;
        INSERT INTO hd_resource_relationship_history (resource_id, relation_resource_id,
                relation_type_id, period_start_time, period_end_time, relation_internal_id,
                adapter_instance_id, creation_time)
        VALUES (NEW.resource_id, NEW.relation_resource_id, v_type_id, NEW.input_time,
                9999999999999, NEW.relation_internal_id, NEW.adapter_instance_id,
                NEW.creation_time)
        ON CONFLICT (resource_id, relation_resource_id, relation_type_id, period_start_time)
        DO UPDATE SET period_end_time = EXCLUDED.period_end_time,
                      relation_internal_id = EXCLUDED.relation_internal_id,
                      adapter_instance_id = EXCLUDED.adapter_instance_id,
                      creation_time = EXCLUDED.creation_time;
        RETURN NEW;

    ELSIF NEW.action = 'DELETE' THEN
        DELETE FROM hd_resource_relationship_history
         WHERE resource_id = NEW.resource_id
           AND relation_resource_id = NEW.relation_resource_id
           AND relation_type_id = v_type_id
           AND period_end_time = 9999999999999
           AND period_start_time >= NEW.input_time;
        GET DIAGNOSTICS v_count = ROW_COUNT;
        v_total := v_total + v_count;
        UPDATE hd_resource_relationship_history
           SET period_end_time = NEW.input_time - 1
         WHERE resource_id = NEW.resource_id
           AND relation_resource_id = NEW.relation_resource_id
           AND relation_type_id = v_type_id
           AND period_end_time = 9999999999999
           AND period_start_time < NEW.input_time;
        GET DIAGNOSTICS v_count = ROW_COUNT;
        v_total := v_total + v_count;
        IF v_total = 0 THEN
            RETURN NULL;
        END IF;
        RETURN NEW;

    ELSIF NEW.action = 'PURGE' THEN
        DELETE FROM hd_resource_relationship_history
         WHERE resource_id = NEW.resource_id
           AND relation_resource_id = NEW.relation_resource_id
           AND relation_type_id = v_type_id;
        GET DIAGNOSTICS v_count = ROW_COUNT;
        IF v_count = 0 THEN
            RETURN NULL;
        END IF;
        RETURN NEW;

    ELSIF NEW.action = 'SYNC' THEN
        INSERT INTO hd_resource_relationship_history (resource_id, relation_resource_id,
                relation_type_id, period_start_time, period_end_time, relation_internal_id,
                adapter_instance_id, creation_time)
        VALUES (NEW.resource_id, NEW.relation_resource_id, v_type_id, NEW.period_start_time,
                COALESCE(NEW.period_end_time, 9999999999999), NEW.relation_internal_id,
                NEW.adapter_instance_id, NEW.creation_time)
        ON CONFLICT (resource_id, relation_resource_id, relation_type_id, period_start_time)
        DO UPDATE SET period_end_time = EXCLUDED.period_end_time,
                      relation_internal_id = EXCLUDED.relation_internal_id,
                      adapter_instance_id = EXCLUDED.adapter_instance_id,
                      creation_time = EXCLUDED.creation_time;
        RETURN NEW;
    END IF;

    RAISE EXCEPTION 'hd_resource_relationship_upsert_v: unknown action %', NEW.action;
END $$;

CREATE TRIGGER hd_resource_relationship_upsert_t
    INSTEAD OF INSERT ON hd_resource_relationship_upsert_v
    FOR EACH ROW EXECUTE FUNCTION hd_resource_relationship_upsert_tf();

-- Points the relations to an old resource uuid at its new uuid and internal id; returns the
-- number of relation periods moved. A period the new uuid already has is kept as it is.
CREATE FUNCTION hd_resource_relationship_merge_process_f(p_resource_id_old uuid,
        p_resource_id_new uuid, p_internal_id_new integer)
RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
    v_count integer;
BEGIN
    INSERT INTO hd_resource_relationship_history (resource_id, relation_resource_id,
            relation_type_id, period_start_time, period_end_time, relation_internal_id,
            adapter_instance_id, creation_time)
    SELECT resource_id, p_resource_id_new, relation_type_id, period_start_time,
           period_end_time, p_internal_id_new, adapter_instance_id, creation_time
      FROM hd_resource_relationship_history
     WHERE relation_resource_id = p_resource_id_old
    ON CONFLICT (resource_id, relation_resource_id, relation_type_id, period_start_time)
    DO NOTHING;
    GET DIAGNOSTICS v_count = ROW_COUNT;
    DELETE FROM hd_resource_relationship_history
     WHERE relation_resource_id = p_resource_id_old;
    RETURN v_count;
END $$;

-- Changes of one property instance of a resource at one change time.
CREATE FUNCTION hd_get_change_log_by_key_tf(p_resource_id uuid, p_property_instance_id uuid,
        p_change_time bigint, p_property_category text)
RETURNS TABLE (resource_id uuid, property_instance_id uuid, change_time bigint,
               internal_id integer, property_instance_name text, change_type text,
               previous_value_string text, current_value_string text,
               current_version_id text, resource_key text)
LANGUAGE sql STABLE AS $$
    SELECT cl.resource_id, cl.property_instance_id, cl.change_time, cl.internal_id,
           cl.property_instance_name, cl.change_type, cl.previous_value_string,
           cl.current_value_string, cl.current_version_id, cl.resource_key
      FROM hd_resource_property_change_log_v cl
     WHERE cl.resource_id = p_resource_id
       AND cl.property_instance_id = p_property_instance_id
       AND cl.change_time = p_change_time
       AND cl.property_category = p_property_category
$$;

-- Changes of a resource's properties at one time.
CREATE FUNCTION hd_get_change_log_at_time_tf(p_resource_id uuid, p_at_time bigint,
        p_property_category text)
RETURNS TABLE (resource_id uuid, property_instance_id uuid, change_time bigint,
               internal_id integer, property_instance_name text, change_type text,
               previous_value_string text, current_value_string text,
               current_version_id text, resource_key text)
LANGUAGE sql STABLE AS $$
    SELECT cl.resource_id, cl.property_instance_id, cl.change_time, cl.internal_id,
           cl.property_instance_name, cl.change_type, cl.previous_value_string,
           cl.current_value_string, cl.current_version_id, cl.resource_key
      FROM hd_resource_property_change_log_v cl
     WHERE cl.resource_id = p_resource_id
       AND cl.change_time = p_at_time
       AND cl.property_category = p_property_category
$$;

-- The resource properties (not the resource elements) of a resource in effect at a time.
CREATE FUNCTION hd_get_resource_properties_at_time_tf(p_resource_id uuid, p_at_time bigint)
RETURNS TABLE (property_instance_name text, property_value_string text, property_type text)
LANGUAGE sql STABLE AS $$
    SELECT hv.property_instance_name, hv.property_value_string, hv.property_type
      FROM hd_resource_property_history_v hv
     WHERE hv.resource_id = p_resource_id
       AND hv.property_category = 'RESOURCE_PROPERTY'
       AND p_at_time BETWEEN hv.period_start_time AND hv.period_end_time
     ORDER BY hv.property_instance_name
$$;

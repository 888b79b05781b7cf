-- Seed rows of the vcopsdb database, run once as user vcops through psql after
-- create_alarm_schema.sql and create_historicaldb_schema.sql.

-- The schema is created at build 0; the upgrade programs raise it as they apply their actions.
INSERT INTO version (version_id, major, minor, build) VALUES (1, 1, 0, 0);

-- Historical data lookups.
INSERT INTO hd_property_category (property_category) VALUES
    ('RESOURCE_ELEMENT'),
    ('RESOURCE_PROPERTY');

INSERT INTO hd_property_type (property_type) VALUES
    ('STRING'),
    ('NUMBER');

INSERT INTO hd_relation_type (relation_type) VALUES
    ('PARENT'),
    ('CHILD');

-- The resource_version_id resource property, which the serialized property queries leave out
-- by its id.
INSERT INTO hd_property (property_name, property_category_id, property_type_id)
SELECT 'resource_version_id', pc.property_category_id, pt.property_type_id
  FROM hd_property_category pc, hd_property_type pt
 WHERE pc.property_category = 'RESOURCE_PROPERTY'
   AND pt.property_type = 'STRING';

INSERT INTO hd_property_instance (property_instance_id, property_id, property_instance_name)
SELECT '109882b9-2d70-826b-81a8-879145a4cf13', p.property_id, 'resource_version_id'
  FROM hd_property p
 WHERE p.property_name = 'resource_version_id';

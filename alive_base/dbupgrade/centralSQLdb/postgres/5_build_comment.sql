COMMENT ON COLUMN version.build IS 'Last upgrade script applied';

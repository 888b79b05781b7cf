COMMENT ON TABLE version IS 'Upgrade bookkeeping: build is the last upgrade action applied';

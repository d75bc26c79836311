-- Example script for CliDriver (see the README): SQL runs on the odpscmd stand-in.
DECLARE
  i BIGINT;
  cnt BIGINT;
  name STRING;
BEGIN
  drop table if exists demo_t;
  create table demo_t (id bigint, name string);
  FOR i IN 1..4 LOOP
    IF i = 3 THEN
      CONTINUE;
    END IF;
    insert into table demo_t values ($i, 'row');
  END LOOP;
  select count(*), max(name) into $cnt, $name from demo_t;
  PRINT cnt;
  PRINT name;
  ASSERT cnt = 3;
END;

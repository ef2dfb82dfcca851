CREATE KEYSPACE IF NOT EXISTS tpcc WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
CREATE TABLE IF NOT EXISTS tpcc.usertable (id int PRIMARY KEY, value text);
CREATE KEYSPACE IF NOT EXISTS mdtc_tpcc WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
CREATE TABLE IF NOT EXISTS mdtc_tpcc.result (id uuid PRIMARY KEY, view_length int, exe_delay int, type int, num_clients int, throughput double, succeed_txns int, aborted_txns int);

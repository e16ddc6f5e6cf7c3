-- The tables of SQLite/raldatro-v1.db that the native exports and replay preparation read.
CREATE TABLE IF NOT EXISTS runs (
  id TEXT PRIMARY KEY NOT NULL,
  status TEXT NOT NULL,
  track_id TEXT,
  track_name TEXT,
  calibration_attempt_id TEXT,
  summary TEXT,
  car_snapshot TEXT,
  pose_session TEXT,
  heading_acquisition TEXT,
  recording_context TEXT,
  track_session TEXT,
  tuning TEXT,
  mount_context TEXT,
  gps_preparation TEXT,
  calibration TEXT,
  heading_recovery_seed TEXT,
  heading_estimator_seed TEXT,
  travel_gravity TEXT,
  capture_profile TEXT
);
CREATE TABLE IF NOT EXISTS run_capture_evidence (
  run_id TEXT PRIMARY KEY NOT NULL REFERENCES runs(id) ON DELETE CASCADE,
  native_stopped_at_ms REAL,
  durable_delivery_at_ms REAL,
  durable_acquisition_at_ms REAL,
  finalization TEXT,
  identity TEXT,
  stop_intent TEXT,
  final_summary TEXT
);
CREATE TABLE IF NOT EXISTS run_shadow_evidence (
  run_id TEXT PRIMARY KEY NOT NULL REFERENCES runs(id) ON DELETE CASCADE,
  evidence TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS run_active_engine_evidence (
  run_id TEXT PRIMARY KEY NOT NULL REFERENCES runs(id) ON DELETE CASCADE,
  evidence TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS calibration_replays (
  attempt_id TEXT PRIMARY KEY NOT NULL,
  account_id TEXT,
  environment TEXT,
  header TEXT NOT NULL,
  checkpoint TEXT,
  sealed INTEGER NOT NULL DEFAULT 0,
  finalized INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS calibration_replay_chunks (
  attempt_id TEXT NOT NULL REFERENCES calibration_replays(attempt_id) ON DELETE CASCADE,
  sequence INTEGER NOT NULL,
  observations TEXT NOT NULL,
  PRIMARY KEY (attempt_id, sequence)
);
CREATE TABLE IF NOT EXISTS sensor_gyro_payloads (
  id TEXT PRIMARY KEY NOT NULL,
  payload TEXT NOT NULL
);

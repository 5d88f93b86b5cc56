-- alarm events; `signal` is the column name, or polymerization for an aggregate device alarm
CREATE TABLE IF NOT EXISTS event (
    id BIGINT PRIMARY KEY,
    group_id INT,
    station_id INT,
    target_device INT,
    device_type VARCHAR(64),
    device_type_id INT,
    `signal` VARCHAR(64),
    sens_type INT,
    event_type INT,
    event_level INT,
    description VARCHAR(255),
    value DECIMAL(20, 4),
    is_recovery INT,
    status INT,
    confirm_man VARCHAR(64),
    confirm_time DATETIME,
    before_event_id BIGINT,
    time_stamp BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    KEY idx_station_time (station_id, create_time),
    KEY idx_before_event (before_event_id)
);

-- alarm rules; scope 1 group, 2 station; sens_type 1 signal, 2 telemetry; alarm_level 1-3
CREATE TABLE IF NOT EXISTS alarm_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    group_id INT NOT NULL,
    station_id INT,
    scope INT NOT NULL,
    device_type VARCHAR(64) NOT NULL,
    col VARCHAR(64) NOT NULL,
    col_name VARCHAR(64),
    sens_type INT NOT NULL,
    alarm_level INT,
    upper_limit DECIMAL(20, 4),
    lower_limit DECIMAL(20, 4),
    info0 VARCHAR(255),
    info1 VARCHAR(255)
);

-- SMS recipients of a station per SMS type and alarm level
CREATE TABLE IF NOT EXISTS send_sms_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    station_id INT NOT NULL,
    sms_type INT NOT NULL,
    alarm_level VARCHAR(8) NOT NULL,
    phone VARCHAR(32) NOT NULL
);

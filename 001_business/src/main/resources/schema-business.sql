CREATE TABLE IF NOT EXISTS station (
    id INT PRIMARY KEY,
    group_id INT NOT NULL,
    name VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS device_type_config (
    id INT AUTO_INCREMENT PRIMARY KEY,
    group_id INT NOT NULL,
    device_type VARCHAR(64) NOT NULL,
    model_name VARCHAR(64) NOT NULL
);

-- a station's meter columns; type 1 charge, 2 discharge; rate_type 1-4 (E1-E4) or NULL for a plain meter
CREATE TABLE IF NOT EXISTS model_device_col_comp (
    id INT AUTO_INCREMENT PRIMARY KEY,
    station_id INT NOT NULL,
    src_id INT NOT NULL,
    device_type VARCHAR(64) NOT NULL,
    device_col VARCHAR(64) NOT NULL,
    type INT NOT NULL,
    unit_type INT,
    rate_type INT
);

-- tariff periods; flag 0 charge, 1 discharge; times HH:mm; dates yyyy-MM-dd, NULL for no bound
CREATE TABLE IF NOT EXISTS elec_template_sub (
    id INT AUTO_INCREMENT PRIMARY KEY,
    station_id INT NOT NULL,
    flag INT NOT NULL,
    begin_time CHAR(5) NOT NULL,
    end_time CHAR(5) NOT NULL,
    type VARCHAR(16),
    rate_type INT,
    price DECIMAL(20, 4) NOT NULL,
    discount DECIMAL(20, 4),
    start_date CHAR(10),
    end_date CHAR(10)
);

-- earnings; type 0 charge, 1 discharge
CREATE TABLE IF NOT EXISTS earnings_calculate (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    `day` CHAR(10) NOT NULL,
    group_id INT,
    station_id INT NOT NULL,
    src_id INT,
    type INT,
    rate_type VARCHAR(16),
    price DECIMAL(20, 4),
    discount DECIMAL(20, 4),
    elec DECIMAL(20, 4),
    digital DECIMAL(20, 4),
    total DECIMAL(20, 4),
    create_time DATETIME,
    KEY idx_station_day (station_id, `day`)
);

/* Database schema of the program (Firebird 3). Times of the ebay tables are stored in UTC. */

CREATE TABLE ebay_accounts (
    uuid VARCHAR(36) NOT NULL PRIMARY KEY,
    name VARCHAR(200),
    user_id VARCHAR(200),
    place VARCHAR(200),
    token VARCHAR(8000),
    token_expires TIMESTAMP,
    paypal_email VARCHAR(200),
    sandbox BOOLEAN DEFAULT FALSE NOT NULL
);

CREATE TABLE ebay_orders (
    uuid VARCHAR(36) NOT NULL PRIMARY KEY,
    account_uuid VARCHAR(36),
    order_id VARCHAR(100) NOT NULL UNIQUE,
    user_id VARCHAR(200),
    created_time TIMESTAMP,
    last_modified_time TIMESTAMP,
    paid_time TIMESTAMP,
    order_status VARCHAR(50),
    checkout_status VARCHAR(50),
    email VARCHAR(200),
    static_alias VARCHAR(200),
    buyer_last_name VARCHAR(200),
    buyer_first_name VARCHAR(200),
    buyer_street VARCHAR(200),
    buyer_postal_code VARCHAR(20),
    buyer_city_name VARCHAR(200),
    buyer_country VARCHAR(100),
    shipping_name VARCHAR(200),
    shipping_street1 VARCHAR(200),
    shipping_street2 VARCHAR(200),
    shipping_postal_code VARCHAR(20),
    shipping_city_name VARCHAR(200),
    shipping_country VARCHAR(100),
    shipping_service VARCHAR(100),
    shipping_cost DECIMAL(18,2),
    total DECIMAL(18,2),
    amount_paid DECIMAL(18,2),
    currency VARCHAR(10),
    local_created TIMESTAMP,
    local_order_updated TIMESTAMP,
    local_buyer_updated TIMESTAMP
);

CREATE TABLE ebay_transactions (
    uuid VARCHAR(36) NOT NULL PRIMARY KEY,
    order_uuid VARCHAR(36) NOT NULL REFERENCES ebay_orders (uuid) ON DELETE CASCADE,
    transaction_id VARCHAR(100) NOT NULL UNIQUE,
    quantity INTEGER,
    price DECIMAL(18,2),
    item_id VARCHAR(100),
    title VARCHAR(400),
    sku VARCHAR(100),
    local_updated TIMESTAMP
);

-- Creates the database and user that dummyDatabase's config names; run as MariaDB's root.
CREATE DATABASE IF NOT EXISTS project_database;
CREATE USER IF NOT EXISTS 'example_user'@'localhost' IDENTIFIED BY 'root';
CREATE USER IF NOT EXISTS 'example_user'@'127.0.0.1' IDENTIFIED BY 'root';
GRANT ALL PRIVILEGES ON project_database.* TO 'example_user'@'localhost';
GRANT ALL PRIVILEGES ON project_database.* TO 'example_user'@'127.0.0.1';

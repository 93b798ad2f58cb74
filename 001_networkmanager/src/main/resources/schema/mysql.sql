-- NetworkManager schema (MySQL / MariaDB). Applied on every start by AbstractStorageManager.applySchema:
-- one statement per ';'-terminated line group, lines starting with '--' are skipped.

CREATE TABLE IF NOT EXISTS nm_languages (
    `id` INT NOT NULL AUTO_INCREMENT,
    `name` VARCHAR(64) NOT NULL,
    PRIMARY KEY (`id`),
    UNIQUE KEY `nm_languages_name_uindex` (`name`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_language_messages (
    `language_id` INT NOT NULL,
    `key` VARCHAR(128) NOT NULL,
    `message` TEXT NOT NULL,
    `plugin` VARCHAR(64) NOT NULL DEFAULT 'NetworkManager',
    `version` VARCHAR(8) NOT NULL,
    PRIMARY KEY (`language_id`, `key`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_values (
    `variable` VARCHAR(128) NOT NULL,
    `value` TEXT,
    `version` VARCHAR(16) DEFAULT NULL,
    `description` TEXT,
    PRIMARY KEY (`variable`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_tags (
    `id` INT NOT NULL AUTO_INCREMENT,
    `name` VARCHAR(64) NOT NULL,
    `tag` VARCHAR(256) NOT NULL,
    `description` TEXT,
    `server` VARCHAR(64) DEFAULT NULL,
    PRIMARY KEY (`id`),
    UNIQUE KEY `nm_tags_name_uindex` (`name`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_players (
    `uuid` VARCHAR(36) NOT NULL,
    `username` VARCHAR(64) NOT NULL,
    `nickname` VARCHAR(64) DEFAULT NULL,
    `language` INT NOT NULL DEFAULT 1,
    `tagid` INT DEFAULT NULL,
    `ip` VARCHAR(64) DEFAULT NULL,
    `country` VARCHAR(64) DEFAULT NULL,
    `version` INT NOT NULL DEFAULT 0,
    `firstlogin` BIGINT NOT NULL DEFAULT 0,
    `lastlogin` BIGINT NOT NULL DEFAULT 0,
    `lastlogout` BIGINT NOT NULL DEFAULT 0,
    `online` BOOLEAN NOT NULL DEFAULT FALSE,
    `playtime` BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (`uuid`),
    KEY `nm_players_username_index` (`username`),
    CONSTRAINT `nm_players_nm_tags_id_fk` FOREIGN KEY (`tagid`) REFERENCES `nm_tags` (`id`) ON DELETE RESTRICT ON UPDATE CASCADE
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_player_settings (
    `uuid` VARCHAR(36) NOT NULL,
    `notify` BOOLEAN NOT NULL DEFAULT TRUE,
    `msg` BOOLEAN NOT NULL DEFAULT TRUE,
    `staffchat` BOOLEAN NOT NULL DEFAULT FALSE,
    `adminchat` BOOLEAN NOT NULL DEFAULT FALSE,
    `socialspy` BOOLEAN NOT NULL DEFAULT FALSE,
    `commandspy` BOOLEAN NOT NULL DEFAULT FALSE,
    `hide_from_playtime_top` BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (`uuid`),
    CONSTRAINT `nm_player_settings_nm_players_uuid_fk` FOREIGN KEY (`uuid`) REFERENCES `nm_players` (`uuid`) ON DELETE CASCADE ON UPDATE CASCADE
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_players_ignored (
    `uuid` VARCHAR(36) NOT NULL,
    `ignored_uuid` VARCHAR(36) NOT NULL,
    PRIMARY KEY (`uuid`, `ignored_uuid`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_punishments (
    `id` INT NOT NULL AUTO_INCREMENT,
    `type` INT NOT NULL,
    `uuid` VARCHAR(36) NOT NULL,
    `punisher` VARCHAR(36) NOT NULL,
    `unbanner` VARCHAR(36) DEFAULT NULL,
    `time` BIGINT NOT NULL,
    `end` BIGINT NOT NULL,
    `server` VARCHAR(64) DEFAULT NULL,
    `ip` VARCHAR(64) DEFAULT NULL,
    `reason` TEXT,
    `unbanreason` TEXT,
    `silent` BOOLEAN NOT NULL DEFAULT FALSE,
    `active` BOOLEAN NOT NULL DEFAULT TRUE,
    PRIMARY KEY (`id`),
    KEY `nm_punishments_uuid_index` (`uuid`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_pre_punishments (
    `id` INT NOT NULL AUTO_INCREMENT,
    `name` VARCHAR(64) NOT NULL,
    `type` INT NOT NULL,
    `duration` BIGINT NOT NULL,
    `server` VARCHAR(64) DEFAULT NULL,
    `reason` TEXT,
    PRIMARY KEY (`id`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_servers (
    `id` INT NOT NULL AUTO_INCREMENT,
    `servername` VARCHAR(64) NOT NULL,
    `displayname` VARCHAR(64) DEFAULT NULL,
    `ip` VARCHAR(64) NOT NULL,
    `port` INT NOT NULL,
    `motd` VARCHAR(256) DEFAULT NULL,
    `allowed_versions` TEXT,
    `restricted` BOOLEAN NOT NULL DEFAULT FALSE,
    `online` BOOLEAN NOT NULL DEFAULT FALSE,
    PRIMARY KEY (`id`),
    UNIQUE KEY `nm_servers_servername_uindex` (`servername`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_server_groups (
    `id` INT NOT NULL AUTO_INCREMENT,
    `groupname` VARCHAR(64) NOT NULL,
    `servers` TEXT NOT NULL,
    `balancemethodtype` VARCHAR(32) NOT NULL DEFAULT 'RANDOM',
    PRIMARY KEY (`id`),
    UNIQUE KEY `nm_server_groups_groupname_uindex` (`groupname`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_tickets_tickets (
    `id` INT NOT NULL AUTO_INCREMENT,
    `creator` VARCHAR(36) NOT NULL,
    `title` VARCHAR(256) NOT NULL,
    `message` TEXT NOT NULL,
    `creation` BIGINT NOT NULL,
    `priority` INT NOT NULL DEFAULT 0,
    `last_answer` VARCHAR(36) DEFAULT NULL,
    `last_update` BIGINT NOT NULL,
    `assigned_from` VARCHAR(36) DEFAULT NULL,
    `assigned_to` VARCHAR(36) DEFAULT NULL,
    `assigned_on` BIGINT DEFAULT NULL,
    `closed_by` VARCHAR(36) DEFAULT NULL,
    `closed_on` BIGINT DEFAULT NULL,
    `active` BOOLEAN NOT NULL DEFAULT TRUE,
    PRIMARY KEY (`id`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_tickets_messages (
    `id` INT NOT NULL AUTO_INCREMENT,
    `ticket_id` INT NOT NULL,
    `uuid` VARCHAR(36) NOT NULL,
    `message` TEXT NOT NULL,
    `time` BIGINT NOT NULL,
    PRIMARY KEY (`id`),
    CONSTRAINT `nm_tickets_messages_nm_tickets_tickets_id_fk` FOREIGN KEY (`ticket_id`) REFERENCES `nm_tickets_tickets` (`id`) ON DELETE CASCADE ON UPDATE CASCADE
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_tickets_accounts (
    `uuid` VARCHAR(36) NOT NULL,
    `password` VARCHAR(100) NOT NULL,
    `creation` BIGINT NOT NULL,
    PRIMARY KEY (`uuid`),
    CONSTRAINT `nm_tickets_accounts_nm_players_uuid_fk` FOREIGN KEY (`uuid`) REFERENCES `nm_players` (`uuid`) ON DELETE RESTRICT ON UPDATE CASCADE
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_announcements (
    `id` INT NOT NULL AUTO_INCREMENT,
    `type` INT NOT NULL,
    `message` TEXT NOT NULL,
    `sound` VARCHAR(64) DEFAULT NULL,
    `server` TEXT,
    `condition` VARCHAR(128) DEFAULT NULL,
    `expires` DATETIME DEFAULT NULL,
    `permission` BOOLEAN NOT NULL DEFAULT FALSE,
    `active` BOOLEAN NOT NULL DEFAULT TRUE,
    PRIMARY KEY (`id`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_chat (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `uuid` VARCHAR(36) NOT NULL,
    `type` INT NOT NULL,
    `server` VARCHAR(64) DEFAULT NULL,
    `ip` VARCHAR(64) DEFAULT NULL,
    `time` BIGINT NOT NULL,
    `message` TEXT NOT NULL,
    PRIMARY KEY (`id`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_chatlogs (
    `id` INT NOT NULL AUTO_INCREMENT,
    `uuid` VARCHAR(36) NOT NULL,
    `creator` VARCHAR(36) NOT NULL,
    `tracked` VARCHAR(36) NOT NULL,
    `server` VARCHAR(64) DEFAULT NULL,
    `time` BIGINT NOT NULL,
    PRIMARY KEY (`id`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_command_log (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `uuid` VARCHAR(36) NOT NULL,
    `server` VARCHAR(64) DEFAULT NULL,
    `ip` VARCHAR(64) DEFAULT NULL,
    `time` BIGINT NOT NULL,
    `command` TEXT NOT NULL,
    PRIMARY KEY (`id`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_helpop (
    `id` INT NOT NULL AUTO_INCREMENT,
    `requester` VARCHAR(36) NOT NULL,
    `message` TEXT NOT NULL,
    `server` VARCHAR(64) DEFAULT NULL,
    `time` BIGINT NOT NULL,
    PRIMARY KEY (`id`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_logins (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `uuid` VARCHAR(36) NOT NULL,
    `ip` VARCHAR(64) DEFAULT NULL,
    `vhost` VARCHAR(256) DEFAULT NULL,
    `version` INT NOT NULL,
    `time` BIGINT NOT NULL,
    PRIMARY KEY (`id`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_sessions (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `uuid` VARCHAR(36) NOT NULL,
    `start` BIGINT NOT NULL,
    `end` BIGINT NOT NULL,
    `time` BIGINT NOT NULL,
    `ip` VARCHAR(64) DEFAULT NULL,
    `version` VARCHAR(32) DEFAULT NULL,
    PRIMARY KEY (`id`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_filter (
    `id` INT NOT NULL AUTO_INCREMENT,
    `name` VARCHAR(255) NOT NULL,
    `description` TEXT DEFAULT NULL,
    `word` VARCHAR(255) NOT NULL,
    `replacement` VARCHAR(255) DEFAULT NULL,
    `server` VARCHAR(64) DEFAULT NULL,
    `enabled` BOOLEAN NOT NULL DEFAULT TRUE,
    PRIMARY KEY (`id`),
    UNIQUE KEY `nm_filter_name_uindex` (`name`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_blockedcommands (
    `id` INT NOT NULL AUTO_INCREMENT,
    `command` VARCHAR(128) NOT NULL,
    `name` VARCHAR(128) NOT NULL DEFAULT (`command`),
    `description` TEXT DEFAULT NULL,
    `server` VARCHAR(64) DEFAULT NULL,
    `customMessage` TEXT DEFAULT NULL,
    `bypasspermission` BOOLEAN NOT NULL DEFAULT FALSE,
    `enabled` BOOLEAN NOT NULL DEFAULT TRUE,
    PRIMARY KEY (`id`),
    UNIQUE KEY `nm_blockedcommands_name_uindex` (`name`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_motds (
    `id` INT NOT NULL AUTO_INCREMENT,
    `text` TEXT NOT NULL,
    `description` TEXT,
    `customversion` VARCHAR(256) DEFAULT NULL,
    `faviconUrl` VARCHAR(512) DEFAULT NULL,
    `expires` DATETIME DEFAULT NULL,
    `maintenance_mode` BOOLEAN NOT NULL DEFAULT FALSE,
    `condition` VARCHAR(128) DEFAULT NULL,
    `enabled` BOOLEAN NOT NULL DEFAULT TRUE,
    PRIMARY KEY (`id`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_tabcompletecommands (
    `id` INT NOT NULL AUTO_INCREMENT,
    `command` VARCHAR(128) NOT NULL,
    `permission` VARCHAR(128) DEFAULT NULL,
    PRIMARY KEY (`id`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_accountgroups (
    `id` INT NOT NULL AUTO_INCREMENT,
    `name` VARCHAR(64) NOT NULL,
    `show_ip` BOOLEAN NOT NULL DEFAULT FALSE,
    `edit_settings` BOOLEAN NOT NULL DEFAULT FALSE,
    `manage_groups_and_accounts` BOOLEAN NOT NULL DEFAULT FALSE,
    `view_motd` BOOLEAN NOT NULL DEFAULT FALSE,
    `edit_motd` BOOLEAN NOT NULL DEFAULT FALSE,
    `view_command_log` BOOLEAN NOT NULL DEFAULT FALSE,
    PRIMARY KEY (`id`),
    UNIQUE KEY `nm_accountgroups_name_uindex` (`name`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_accounts (
    `id` INT NOT NULL AUTO_INCREMENT,
    `username` VARCHAR(64) NOT NULL,
    `password` VARCHAR(100) NOT NULL,
    `usergroup` VARCHAR(64) NOT NULL,
    `remember_token` VARCHAR(100) DEFAULT NULL,
    `notifications` TEXT,
    PRIMARY KEY (`id`),
    UNIQUE KEY `nm_accounts_username_uindex` (`username`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_serverAnalytics (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `time` BIGINT NOT NULL,
    `online` INT NOT NULL,
    `servers` TEXT NOT NULL,
    PRIMARY KEY (`id`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_advanced_analytics (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `time` BIGINT NOT NULL,
    `data` LONGTEXT NOT NULL,
    PRIMARY KEY (`id`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_permissions_groupprefixes (
    `id` INT NOT NULL AUTO_INCREMENT,
    `groupid` INT NOT NULL,
    `prefix` VARCHAR(256) NOT NULL,
    `server` VARCHAR(64) DEFAULT NULL,
    PRIMARY KEY (`id`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS nm_permissions_groupsuffixes (
    `id` INT NOT NULL AUTO_INCREMENT,
    `groupid` INT NOT NULL,
    `suffix` VARCHAR(256) NOT NULL,
    `server` VARCHAR(64) DEFAULT NULL,
    PRIMARY KEY (`id`)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;

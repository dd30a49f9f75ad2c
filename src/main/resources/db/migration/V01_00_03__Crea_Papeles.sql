-- Papeles de MariaDB. Son del servidor, así que se crean solo si no existen; los permisos sobre
-- los datos se dan esquema a esquema al crear cada uno.
-- TCapUser: papel por omisión de cada profesor (V01_00_04 y MariaDbTools.createUser se lo dan).
-- TCapManager: papel del usuario tcapadmin, que da de alta y de baja a los profesores
-- (CREATE USER, dar TCapUser y fijarlo como papel por omisión, que exige escribir en mysql) y
-- bloquea los esquemas (dbinfo.is_locked). Los dos leen la lista de usuarios de mysql.user.

CREATE ROLE IF NOT EXISTS TCapUser;
CREATE ROLE IF NOT EXISTS TCapManager;

GRANT SELECT, INSERT, UPDATE, DELETE ON `${flyway:defaultSchema}`.* TO TCapUser;
GRANT SELECT, INSERT, UPDATE, DELETE ON `${flyway:defaultSchema}`.* TO TCapManager;

GRANT SELECT (User, is_role, default_role) ON mysql.user TO TCapUser;
GRANT SELECT (User, is_role, default_role) ON mysql.user TO TCapManager;
GRANT CREATE USER ON *.* TO TCapManager;
GRANT UPDATE ON mysql.* TO TCapManager;
GRANT TCapUser TO TCapManager WITH ADMIN OPTION;

-- Example content for the start command, as the sync would store it (one statement a line).
-- Device layout 1: one frame of two columns, the left one 60 % wide: slot 1 left, slot 2 right.
INSERT INTO devicelayout(devicelayoutframeid, devicelayoutid, parentdevicelayoutframeid, parentslot, columns, rows, width, height) VALUES (1, 1, NULL, 0, 2, 1, 60, 0);
-- Slot 1 plays playlist 100: a picture (example.png, 88 bytes, in the Download folder as a finished download), a web page and a clock, 5 s each.
INSERT INTO item(itemid, parentitemid, typeid, categoryid, version, size, length, complete, filename, fileversion, deleteflag, filehash, itemuid, errorcount) VALUES (100, 0, 6, 0, 1, 0, 0, 2, '', 0, 0, '', 'example-playlist', 0);
INSERT INTO item(itemid, parentitemid, typeid, categoryid, version, size, length, complete, filename, fileversion, deleteflag, filehash, itemuid, errorcount) VALUES (1, 0, 11, 0, 1, 88, 5, 2, 'example.png', 1, 0, '', 'example-picture', 0);
INSERT INTO item(itemid, parentitemid, typeid, categoryid, version, size, length, complete, filename, fileversion, deleteflag, filehash, itemuid, errorcount) VALUES (2, 0, 12, 0, 1, 0, 5, 2, '', 0, 0, '', 'example-web', 0);
INSERT INTO item(itemid, parentitemid, typeid, categoryid, version, size, length, complete, filename, fileversion, deleteflag, filehash, itemuid, errorcount) VALUES (3, 0, 15, 0, 1, 0, 5, 2, '', 0, 0, '', 'example-clock', 0);
INSERT INTO itemattribute(itemattributeid, itemid, attributeid, datatype, value) VALUES (1, 2, 11, 'string', 'https://example.com/');
INSERT INTO itemattribute(itemattributeid, itemid, attributeid, datatype, value) VALUES (2, 3, 16, 'string', '1,Tallinn,Europe/Tallinn,dd.MM.yyyy,HH:mm');
INSERT INTO itemchild(itemchildid, parentitemid, itemid, sequence, version, inheritance, deleteflag) VALUES (1, 100, 1, 1, 1, 0, 0);
INSERT INTO itemchild(itemchildid, parentitemid, itemid, sequence, version, inheritance, deleteflag) VALUES (2, 100, 2, 2, 1, 0, 0);
INSERT INTO itemchild(itemchildid, parentitemid, itemid, sequence, version, inheritance, deleteflag) VALUES (3, 100, 3, 3, 1, 0, 0);
INSERT INTO devicegroupitem(devicegroupitemid, itemid, sequence, version, slot, deleteflag) VALUES (1, 100, 1, 1, 1, 0);
-- Slot 2 plays a clock of its own.
INSERT INTO item(itemid, parentitemid, typeid, categoryid, version, size, length, complete, filename, fileversion, deleteflag, filehash, itemuid, errorcount) VALUES (4, 0, 15, 0, 1, 0, 30, 2, '', 0, 0, '', 'example-clock-2', 0);
INSERT INTO itemattribute(itemattributeid, itemid, attributeid, datatype, value) VALUES (3, 4, 16, 'string', '1,Riga,Europe/Riga,dd.MM.yyyy,HH:mm');
INSERT INTO devicegroupitem(devicegroupitemid, itemid, sequence, version, slot, deleteflag) VALUES (2, 4, 1, 1, 2, 0);

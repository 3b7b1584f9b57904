#!/usr/bin/env python3
"""Writes a global catalogue database (countries, locations, monuments, tours) with the columns DBManager reads.
Usage: global_db.py OUT.sqlite [VERSION]; version 4 is the bundled asset, a higher one is the server's update."""
import sqlite3, sys, os

out, version = sys.argv[1], int(sys.argv[2]) if len(sys.argv) > 2 else 4
if os.path.exists(out):
    os.remove(out)
db = sqlite3.connect(out)
db.executescript("""
CREATE TABLE countries (id INTEGER PRIMARY KEY, live INTEGER, countryname TEXT, countrycode TEXT, languagecode TEXT);
CREATE TABLE locations (id INTEGER PRIMARY KEY, countryid INTEGER, live INTEGER, locationname TEXT,
    latitude REAL, longitude REAL);
CREATE TABLE monuments (id INTEGER PRIMARY KEY, image_name TEXT, monumentcode TEXT, monumentdescription TEXT,
    live INTEGER, monumentname TEXT, location INTEGER, latitude REAL, longitude REAL);
CREATE TABLE tours (id INTEGER PRIMARY KEY, tourname TEXT, tourdescription TEXT, tourid INTEGER, monumentid INTEGER,
    tourduration TEXT, touraudio TEXT, includedtours TEXT, Tour_Order INTEGER, sku_android TEXT, sku_android_usd REAL);
""")
db.execute("INSERT INTO countries VALUES (1, 1, 'India', 'IN', 'en')")
db.executemany("INSERT INTO locations VALUES (?,?,?,?,?,?)", [
    (1, 1, 1, 'Agra', 27.1767, 78.0081),
    (2, 1, 1, 'Delhi', 28.6139, 77.2090),
])
monuments = [
    (1, 'tajmahal.png', 'TJMHL', 'The white marble mausoleum on the Yamuna.', 1, 'Taj Mahal', 1, 27.1751, 78.0421),
    (2, 'agrafort.png', 'AGRFT', 'The red sandstone fort of the Mughal emperors.', 1, 'Agra Fort', 1, 27.1795, 78.0211),
    (3, 'redfort.png', 'REDFT', 'The fort palace of Shahjahanabad.', 1, 'Red Fort', 2, 28.6562, 77.2410),
    (4, 'qutubminar.png', 'QTBMN', 'The tall minaret of the Qutub complex.', 1, 'Qutub Minar', 2, 28.5245, 77.1855),
]
if version > 4:
    monuments.append((5, 'humayuntomb.png', 'HMYTB', 'The garden tomb of Humayun.', 1, "Humayun's Tomb", 2, 28.5933, 77.2507))
db.executemany("INSERT INTO monuments VALUES (?,?,?,?,?,?,?,?,?)", monuments)
db.executemany("INSERT INTO tours VALUES (?,?,?,?,?,?,?,?,?,?,?)", [
    (1, 'Highlights Tour', 'The great gate, the gardens and the tomb.', 5, 1, '60 min', '40 min', '3, 4', 1,
     'com.melravio.tajmahal.highlights', 2.99),
    (2, 'Gardens Walk', 'A short walk through the charbagh.', 3, 1, '30 min', '15 min', '', 2, 'free_gardens', 0.0),
    (3, 'Quick Visit', 'The tomb and its two flanking buildings.', 4, 1, '20 min', '12 min', '3', 3,
     'com.melravio.tajmahal.quickvisit', 0.99),
])
db.commit()
db.close()

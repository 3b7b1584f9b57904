#!/usr/bin/env python3
"""Writes the server stand-in's data folder (stubs/server-data by default): the Taj Mahal's monument content
that the app downloads, the catalogue file monuments.json the stand-in reads, and the newer global database.

Usage: monument_data.py [DATA_DIR]

Written here, all small and made from scratch (no published content):
  globaldb/captivatourdb_5.sqlite          build/global_db.py OUT 5 (the server's newer catalogue)
  monuments.json                           monuments the stand-in knows: id, code, names, tours (its monument DB's)
  monuments/TJMHL/TJMHL_android.sqlite     tours, sites, cards, credits, amenities in the column order DBManager reads
  monuments/TJMHL/siteInfo.json            timings and tickets in the shape TicketInfoActivity renders
  monuments/TJMHL/boxes.json               the four scroll boxes of the offline map (world, India, Agra, monument)
  monuments/TJMHL/MapQuest.zip             256x256 schematic PNG tiles MapQuest/z/x/y.png, zoom 15-18, monument box
  monuments/TJMHL/images/*.png             small drawn placeholder pictures for sites and cards
  monuments/TJMHL/audio/*.mp3              short narrations: espeak-ng + lame when installed, else silent MPEG frames

Also stubs/server-data/README.md is kept by hand.

Every output is deterministic (fixed zip times, no random data), so running it again changes nothing.
"""
import json
import math
import os
import shutil
import sqlite3
import struct
import subprocess
import sys
import tempfile
import zipfile
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HERE)
DATA = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(ROOT, 'stubs', 'server-data')
CODE = 'TJMHL'
MON = os.path.join(DATA, 'monuments', CODE)
MONUMENT_ID = 1
INTRO_TOUR_ID = 1  # MyApp.introduction_tour_id


# ---------------------------------------------------------------------------------------------------------------
# Sites: (id, name, image, lat, lon, short description, type, order, radius m, zone)
# Coordinates follow the real layout of the complex (it runs south to north, gate to river); the intro and wrap-up
# sites have no place on the map (0.0, 0.0).
SITES = [
    (1, 'Welcome to the Taj Mahal', 'welcome.png', 0.0, 0.0,
     'Start here, in the forecourt before the Great Gate.', 'intro', 0, 40, 'Forecourt'),
    (10, 'A Love Story in Marble', 'history.png', 0.0, 0.0,
     'Why and how the Taj Mahal was built.', 'intro', 0, 40, 'Forecourt'),
    (2, 'The Great Gate', 'gate.png', 27.17325, 78.04211,
     'Darwaza-i-Rauza, the red sandstone gateway to the tomb garden.', 'site', 1, 30, 'Forecourt'),
    (3, 'The Charbagh Garden', 'charbagh.png', 27.17410, 78.04212,
     'The four-part garden of paradise, crossed by water channels.', 'site', 2, 60, 'Garden'),
    (4, 'The Tomb', 'tomb.png', 27.17502, 78.04215,
     'The white marble mausoleum of Mumtaz Mahal.', 'site', 3, 40, 'Riverfront'),
    (5, 'The Mosque', 'mosque.png', 27.17503, 78.04103,
     'The red sandstone mosque west of the tomb.', 'site', 4, 30, 'Riverfront'),
    (6, 'The Mehman Khana', 'mehmankhana.png', 27.17503, 78.04328,
     'The guest house east of the tomb, built as the mirror of the mosque.', 'site', 5, 30, 'Riverfront'),
    (7, 'The Yamuna Terrace', 'terrace.png', 27.17565, 78.04215,
     'The riverside terrace behind the tomb.', 'site', 6, 40, 'Riverfront'),
    (9, 'The Taj Museum', 'museum.png', 27.17370, 78.04110,
     'A small museum on the western side of the garden.', 'site', 7, 25, 'Garden'),
    (8, 'Before You Leave', 'farewell.png', 0.0, 0.0,
     'A last look back from the Great Gate.', 'wrap', 99, 40, 'Forecourt'),
]


def body(title, paragraphs, image=None, link=None):
    html = '<body><h2>%s</h2>' % title
    if image:
        html += '<img src="__LOCALIMGPATH__/%s" style="width:100%%"/>' % image
    for p in paragraphs:
        html += '<p>%s</p>' % p
    if link:
        html += '<p><a href="navigation://gototour/%d">%s</a></p>' % link
    return html + '</body>'


# Cards: (id, site id, title, image, short description, read paragraphs, listen text, audio file, linked tour, link)
CARDS = [
    (1, 1, 'Welcome', 'welcome.png', 'How this guide works at the Taj Mahal.',
     ['The Taj Mahal is the tomb garden that the Mughal emperor Shah Jahan built in Agra, on the bank of the '
      'Yamuna, for his wife Mumtaz Mahal.',
      'Walk through the Great Gate, down the garden to the marble tomb, and on to the terrace above the river. '
      'Each stop has cards to read and, when the tour audio is downloaded, to listen to.'],
     'Welcome to the Taj Mahal. This guide takes you from the Great Gate, through the garden, to the tomb and the '
     'river terrace.', 'welcome.mp3', None, None),
    (2, 1, 'Using this guide', None, 'Read, listen and find your way.',
     ['Swipe between stops, or open the list or the map from the top bar.',
      'Read opens the full text of a card; Listen plays its narration once the tour is downloaded.',
      'The map works offline: download it before you arrive, mobile data can be expensive.'],
     'Swipe between stops, open the list or the map from the top bar, and tap listen to hear each card.',
     '', None, None),
    (3, 10, 'Shah Jahan and Mumtaz Mahal', 'history.png', 'A tomb built out of grief.',
     ['Mumtaz Mahal, the favourite wife of Shah Jahan, died in 1631 at Burhanpur, giving birth to their '
      'fourteenth child.',
      'The emperor chose a garden site on the Yamuna in Agra for her tomb. Work began in 1632; the mausoleum was '
      'finished about a decade later and the whole complex around 1653.'],
     'Mumtaz Mahal died in 1631. Work on her tomb began the next year.',
     'story.mp3', None, None),
    (4, 10, 'Building the Taj', 'inlay.png', 'Thousands of craftsmen, two decades of work.',
     ['Around twenty thousand workers came from across the empire and beyond: masons, stone cutters, inlayers, '
      'calligraphers and carvers. The design is usually credited to the architect Ustad Ahmad Lahauri.',
      'White marble was brought from Makrana in Rajasthan, and semi-precious stones for the inlay from as far as '
      'Afghanistan, Tibet and Sri Lanka.'],
     'About twenty thousand craftsmen built the Taj with white marble from Makrana and stones from across Asia.',
     'building.mp3', 5, (5, 'See it all on the Highlights Tour')),
    (5, 2, 'The Great Gate', 'gate.png', 'Darwaza-i-Rauza, the gate of the tomb.',
     ['The gate is built of red sandstone inlaid with white marble, about thirty metres high.',
      'Verses of the Quran frame the arch. Their letters grow larger towards the top, so that from the ground '
      'they seem to be all of one size.'],
     'The Great Gate is red sandstone and white marble. Its calligraphy grows towards the top so it reads evenly '
     'from below.', 'gate.mp3', None, None),
    (6, 2, 'Framing the tomb', 'gate.png', 'The first view of the Taj.',
     ['Stand inside the arch: the tomb appears framed by the gateway, seeming to float at the end of the garden.',
      'The row of small domed kiosks on top of the gate is often said to count the years of construction.'],
     'From inside the arch the tomb appears framed at the end of the long garden.', 'frame.mp3', None, None),
    (7, 3, 'A garden of paradise', 'charbagh.png', 'The charbagh, a garden in four parts.',
     ['Raised walkways and water channels divide the garden into four quarters, each divided again: the Persian '
      'charbagh, an image of the gardens of paradise.',
      'At the centre a raised marble pool reflects the tomb.'],
     'The garden is a charbagh, four quarters divided by water, with a marble pool at its centre.',
     'garden.mp3', None, None),
    (8, 3, 'Water and trees', 'pool.png', 'How the garden was watered.',
     ['Water was lifted from the Yamuna and stored in tanks behind the western wall, feeding the channels and '
      'fountains.',
      'The garden was once planted with fruit trees and flowers; the open lawns of today date from the early '
      'twentieth century.'],
     'River water fed the channels and fountains. Today\'s lawns are a twentieth-century change.',
     'water.mp3', None, None),
    (9, 4, 'The Tomb', 'tomb.png', 'White marble on a square plinth.',
     ['The mausoleum stands on a square marble plinth with a minaret at each corner. The minarets lean very '
      'slightly outwards, so that they would fall away from the tomb.',
      'The great onion dome rises above a drum, and the finial reaches about seventy-three metres above the '
      'garden.'],
     'The tomb stands on a marble plinth between four minarets that lean slightly outwards.',
     'tomb.mp3', None, None),
    (10, 4, 'Inside the tomb', 'inlay.png', 'Cenotaphs, screens and inlay.',
     ['In the central hall, an octagonal marble screen surrounds the cenotaphs of Mumtaz Mahal and, beside her '
      'to the west, of Shah Jahan: the one element of the complex that is not symmetrical.',
      'The real graves are in a crypt below. Flowers of inlaid stone, pietra dura, cover the walls.'],
     'Inside, a marble screen surrounds the cenotaphs. The graves themselves lie in the crypt below.',
     'inside.mp3', None, None),
    (11, 5, 'The Mosque', 'mosque.png', 'Still a place of prayer.',
     ['The mosque of red sandstone stands west of the tomb, facing Mecca.',
      'It is still used for Friday prayers, which is why the Taj Mahal is closed to visitors on Fridays.'],
     'The mosque faces Mecca and is still used on Fridays, when the Taj is closed to visitors.',
     'mosque.mp3', None, None),
    (12, 6, 'The Mehman Khana', 'mehmankhana.png', 'A mirror for symmetry.',
     ['East of the tomb stands a building identical to the mosque, the jawab or answer.',
      'It does not face Mecca, so it was never used for prayer; it served as a guest house and assembly hall.'],
     'The building east of the tomb mirrors the mosque and served as a guest house.',
     'guesthouse.mp3', None, None),
    (13, 7, 'The Yamuna Terrace', 'terrace.png', 'The river behind the tomb.',
     ['From the terrace you look across the Yamuna to the Mehtab Bagh, the moonlight garden on the far bank.',
      'Upstream, to the west, the walls of Agra Fort can be seen on a clear day.'],
     'Across the river lies the moonlight garden; upstream, Agra Fort.', 'terrace.mp3', None, None),
    (14, 8, 'Before you leave', 'farewell.png', 'Thank you for visiting.',
     ['Turn back at the Great Gate for a last view of the tomb.',
      'If you have time, the Gardens Walk takes you slowly through the charbagh and the museum.'],
     'Turn back for one last view of the tomb. Thank you for visiting.', 'farewell.mp3', 3,
     (3, 'Take the Gardens Walk')),
    (15, 9, 'The Taj Museum', 'museum.png', 'Drawings, paintings and tools.',
     ['The small museum on the western side of the garden shows architectural drawings, Mughal miniature '
      'paintings and objects from the time of construction.'],
     'The museum shows drawings, miniature paintings and objects from the time of the building.',
     'museum.mp3', None, None),
]

INTRO_CARDS = [1, 2, 3, 4]
# Tour_Cards of every tour also lists the introduction cards: a map tour's list of sites starts at the introduction
# site (site 1), and SitesActivity shows it with the cards of the tour's own card list.
TOURS = [
    # id, name, short name, sites, purchased, order, cards, intro site, wrap site, image, desc x5, cost,
    # included, start button, show map
    (1, 'Introduction', 'Introduction', '1, 10', '1', 1, ', '.join(map(str, INTRO_CARDS)), '', '', 'history.png',
     'The story of the Taj Mahal.', 'Shah Jahan and Mumtaz Mahal.', 'How the tomb was built.', '', '',
     'Free', '', 'Start', 0),
    (5, 'Highlights Tour', 'Highlights', '2, 3, 4, 5, 6, 7', '0', 2,
     ', '.join(map(str, INTRO_CARDS + [5, 6, 7, 8, 9, 10, 11, 12, 13, 14])), '1', '8', 'tomb.png',
     'The great gate, the gardens and the tomb.', 'The mosque and the guest house.', 'The river terrace.',
     'About 60 minutes on foot.', '', '$2.99', '1', 'Start Tour', 1),
    (3, 'Gardens Walk', 'Gardens', '2, 3, 9, 7', '1', 3,
     ', '.join(map(str, INTRO_CARDS + [5, 7, 8, 15, 13, 14])), '1', '8', 'charbagh.png',
     'A short walk through the charbagh.', 'The water channels and the museum.', 'Ends at the river.',
     'About 30 minutes on foot.', '', 'Free', '', 'Start Walk', 1),
    (4, 'Quick Visit', 'Quick', '4, 5, 6', '0', 4,
     ', '.join(map(str, INTRO_CARDS + [8, 9, 10, 11, 12])), '', '', 'tomb.png',
     'The tomb and its two flanking buildings.', 'No map: the sites follow one another.', '',
     'About 20 minutes on foot.', '', '$0.99', '3', 'Start', 0),
]

CREDITS = [
    ('Site and card pictures', 'Drawn for this guide by build/monument_data.py (plain placeholder shapes).', ''),
    ('Narration', 'Synthesised speech (eSpeak NG), recorded for this guide.', ''),
    ('Offline map', 'Schematic tiles drawn for this guide from the layout of the complex.',
     'Building outlines are approximate.'),
    ('Texts', 'Written for this guide.',
     'Dates of construction differ between sources: work ran from 1632 to about 1653.'),
]

FOOD_COURTS = [(1, 27.17232, 78.04118), (2, 27.17238, 78.04318), (3, 27.17330, 78.04020)]
REST_ROOMS = [(1, 27.17268, 78.04098), (2, 27.17268, 78.04326), (3, 27.17440, 78.04070)]
PHOTO_SPOTS = [(1, 27.17352, 78.04212), (2, 27.17428, 78.04212), (3, 27.17568, 78.04120), (4, 27.17318, 78.04212)]


def write_monument_db(path):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.executescript("""
    CREATE TABLE android_metadata (locale TEXT);
    CREATE TABLE Tours (Tour_id INTEGER PRIMARY KEY, Tour_Name TEXT, Tour_ShortName TEXT, Tour_sites TEXT,
        Tour_IsPurchased TEXT, Monument_id INTEGER, Tour_Order INTEGER, Tour_Cards TEXT, Introduction_SiteId TEXT,
        WrappingUp_SiteId TEXT, Tour_Image TEXT, Tour_Desc1 TEXT, Tour_Desc2 TEXT, Tour_Desc3 TEXT, Tour_Desc4 TEXT,
        Tour_Desc5 TEXT, Tour_Cost TEXT, Tour_Included TEXT, Start_Button TEXT, Show_Map INTEGER);
    -- Read by position (DBManager.getAllSitesOfAMonument): 0 monument, 1 name, 2 image, 3 latitude, 4 longitude,
    -- 10 the site id; an intro-site read takes the id from 12, which repeats it.
    CREATE TABLE Site (Monument_Id INTEGER, Site_Name TEXT, Site_Image TEXT, Site_Latitude TEXT,
        Site_Longitude TEXT, Site_Short_Desc TEXT, Site_Type TEXT, Site_order INTEGER, Site_Radius INTEGER,
        Site_Zone TEXT, Site_Id INTEGER PRIMARY KEY, Site_Updated_At TEXT, Intro_Site_Id TEXT);
    -- Read by position (DBManager.getAllCardsOfASite): the first eight columns, then Linked_Tour_Id by name.
    CREATE TABLE Cards (Card_Title TEXT, Card_Image TEXT, Card_Text_Read TEXT, Card_Text_Listen TEXT,
        Card_Audio_File TEXT, Site_Id INTEGER, Card_Short_Desc TEXT, Card_Id INTEGER PRIMARY KEY,
        Linked_Tour_Id TEXT);
    CREATE TABLE credits (Image TEXT, Attribution TEXT, Attributionuncertainty TEXT);
    CREATE TABLE FoodCourt (FoodCourt_Id INTEGER PRIMARY KEY, FoodCourt_Latitude REAL, FoodCourt_Longitude REAL);
    CREATE TABLE RestRooms (RestRoom_Id INTEGER PRIMARY KEY, RestRoom_Latitude REAL, RestRoom_Longitude REAL);
    CREATE TABLE PhotoLocation (PhotoLocation_Id INTEGER PRIMARY KEY, PhotoLocation_Latitude REAL,
        PhotoLocation_Longitude REAL);
    """)
    db.execute("INSERT INTO android_metadata VALUES ('en_US')")
    for t in TOURS:
        (tid, name, short, sites, bought, order, cards, intro, wrap, image, d1, d2, d3, d4, d5, cost, incl,
         start, show_map) = t
        db.execute('INSERT INTO Tours VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)',
                   (tid, name, short, sites, bought, MONUMENT_ID, order, cards, intro, wrap, image, d1, d2, d3, d4,
                    d5, cost, incl, start, show_map))
    for (sid, name, image, lat, lon, desc, kind, order, radius, zone) in SITES:
        db.execute('INSERT INTO Site VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)',
                   (MONUMENT_ID, name, image, '%.5f' % lat, '%.5f' % lon, desc, kind, order, radius, zone, sid,
                    '2016-03-01 10:00:00', str(sid)))
    for (cid, site, title, image, short, paragraphs, listen, audio, linked, link) in CARDS:
        db.execute('INSERT INTO Cards VALUES (?,?,?,?,?,?,?,?,?)',
                   (title, image or '', body(title, paragraphs, image, link),
                    '<body><h2>%s</h2><p>%s</p></body>' % (title, listen), audio, site, short, cid,
                    None if linked is None else str(linked)))
    db.executemany('INSERT INTO credits VALUES (?,?,?)', CREDITS)
    db.executemany('INSERT INTO FoodCourt VALUES (?,?,?)', FOOD_COURTS)
    db.executemany('INSERT INTO RestRooms VALUES (?,?,?)', REST_ROOMS)
    db.executemany('INSERT INTO PhotoLocation VALUES (?,?,?)', PHOTO_SPOTS)
    # DBHelper opens it at version 4; 0 or 4 both avoid its onUpgrade (which copies from assets).
    db.execute('PRAGMA user_version = 4')
    db.commit()
    db.execute('VACUUM')
    db.close()


# ---------------------------------------------------------------------------------------------------------------
# PNG writing (palette images, zlib only)

def png(path, width, height, palette, rows):
    """rows: list of bytes, one palette index per pixel."""
    raw = b''.join(b'\x00' + bytes(r) for r in rows)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(bytes(c) for c in palette))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
    if path is None:
        return data
    with open(path, 'wb') as f:
        f.write(data)


SKY, GROUND, SAND, RED, MARBLE, GREEN, WATER, DARK, GOLD = range(9)
PICTURE_PALETTE = [(168, 204, 232), (214, 196, 160), (226, 208, 170), (168, 74, 52), (244, 242, 236),
                   (104, 156, 92), (92, 150, 196), (70, 60, 56), (212, 170, 80)]


def picture(path, shapes, w=240, h=160, sky=SKY, ground=GROUND, horizon=110):
    """A simple drawing: sky, ground, then rectangles (x0, y0, x1, y1, colour) and domes (cx, cy, r, colour)."""
    grid = [[sky if y < horizon else ground for x in range(w)] for y in range(h)]
    for s in shapes:
        if s[0] == 'rect':
            _, x0, y0, x1, y1, c = s
            for y in range(max(0, y0), min(h, y1)):
                for x in range(max(0, x0), min(w, x1)):
                    grid[y][x] = c
        elif s[0] == 'dome':
            _, cx, cy, r, c = s
            for y in range(max(0, cy - r), min(h, cy + 1)):
                for x in range(max(0, cx - r), min(w, cx + r + 1)):
                    if (x - cx) ** 2 + (y - cy) ** 2 <= r * r:
                        grid[y][x] = c
    png(path, w, h, PICTURE_PALETTE, grid)


def tomb_shapes(c=MARBLE):
    return [('rect', 60, 100, 180, 112, c), ('rect', 90, 60, 150, 100, c), ('dome', 120, 62, 26, c),
            ('rect', 118, 22, 122, 36, GOLD), ('rect', 66, 40, 72, 100, c), ('rect', 168, 40, 174, 100, c),
            ('rect', 110, 74, 130, 100, DARK)]


PICTURES = {
    'welcome.png': tomb_shapes() + [('rect', 0, 120, 240, 160, SAND)],
    'history.png': tomb_shapes() + [('rect', 20, 124, 220, 150, GOLD)],
    'inlay.png': [('rect', 0, 0, 240, 160, MARBLE), ('dome', 120, 90, 30, RED), ('dome', 80, 90, 18, GREEN),
                  ('dome', 160, 90, 18, GREEN), ('rect', 118, 90, 122, 150, GREEN)],
    'gate.png': [('rect', 50, 30, 190, 110, RED), ('rect', 95, 50, 145, 110, DARK), ('dome', 120, 52, 25, DARK),
                 ('rect', 50, 24, 60, 30, MARBLE), ('rect', 180, 24, 190, 30, MARBLE)],
    'charbagh.png': [('rect', 0, 100, 240, 160, GREEN), ('rect', 114, 100, 126, 160, WATER),
                     ('rect', 0, 126, 240, 132, SAND)] + tomb_shapes(),
    'pool.png': [('rect', 0, 100, 240, 160, GREEN), ('rect', 80, 115, 160, 150, WATER),
                 ('rect', 76, 111, 164, 115, MARBLE)],
    'tomb.png': tomb_shapes(),
    'mosque.png': [('rect', 40, 60, 200, 110, RED), ('dome', 120, 60, 22, MARBLE), ('dome', 75, 60, 14, MARBLE),
                   ('dome', 165, 60, 14, MARBLE), ('rect', 108, 76, 132, 110, DARK)],
    'mehmankhana.png': [('rect', 40, 60, 200, 110, RED), ('dome', 120, 60, 22, MARBLE),
                        ('dome', 75, 60, 14, MARBLE), ('dome', 165, 60, 14, MARBLE),
                        ('rect', 108, 76, 132, 110, SAND)],
    'terrace.png': [('rect', 0, 100, 240, 160, WATER), ('rect', 0, 92, 240, 100, RED),
                    ('rect', 150, 80, 240, 92, GREEN)],
    'museum.png': [('rect', 60, 64, 180, 110, SAND), ('rect', 60, 58, 180, 64, RED),
                   ('rect', 110, 80, 130, 110, DARK)],
    'farewell.png': tomb_shapes() + [('rect', 0, 0, 240, 18, GOLD)],
}


# ---------------------------------------------------------------------------------------------------------------
# Offline map: boxes and schematic tiles

BOXES = [
    # boxId, parent, minZoom, maxZoom, north, south, west, east. The app indexes its list by boxId and treats
    # boxId 3 (MyApp.indexOfMonument) as the monument, box 2 as the city.
    (0, -1, 2, 4, 85.0, -85.0, -180.0, 180.0),
    (1, 0, 5, 8, 35.7, 6.5, 68.1, 97.4),
    (2, 1, 9, 14, 27.30, 27.10, 77.90, 78.15),
    (3, 2, 15, 18, 27.1790, 27.1700, 78.0385, 78.0460),
]
TILE_ZOOMS = range(15, 19)

LAND, ENCLOSURE, FORECOURT, GARDEN, PATH, CHANNEL, REDSTONE, WHITE, RIVER, GRID = range(10)
TILE_PALETTE = [(236, 231, 218), (222, 204, 172), (230, 214, 180), (126, 176, 104), (226, 212, 176),
                (110, 168, 210), (178, 86, 64), (246, 245, 240), (150, 190, 222), (200, 196, 186)]
# (south, north, west, east, class), first match wins
FEATURES = [
    (27.17590, 90.0, -180.0, 180.0, RIVER),
    (27.17460, 27.17545, 78.04165, 78.04265, WHITE),            # tomb plinth
    (27.17480, 27.17525, 78.04070, 78.04135, REDSTONE),         # mosque
    (27.17480, 27.17525, 78.04295, 78.04360, REDSTONE),         # mehman khana
    (27.17535, 27.17590, 78.04050, 78.04380, REDSTONE),         # river terrace
    (27.17315, 27.17340, 78.04180, 78.04245, REDSTONE),         # great gate
    (27.17355, 27.17375, 78.04085, 78.04130, FORECOURT),        # museum
    (27.17340, 27.17460, 78.04208, 78.04216, CHANNEL),          # north-south channel
    (27.17396, 27.17404, 78.04075, 78.04350, CHANNEL),          # east-west channel
    (27.17340, 27.17460, 78.04200, 78.04224, PATH),
    (27.17390, 27.17410, 78.04075, 78.04350, PATH),
    (27.17340, 27.17460, 78.04075, 78.04350, GARDEN),
    (27.17240, 27.17315, 78.04080, 78.04345, FORECOURT),
    (27.17240, 27.17590, 78.04050, 78.04380, ENCLOSURE),
]


def tile_range(z, north, south, west, east):
    n = 2 ** z

    def tx(lon):
        return int((lon + 180.0) / 360.0 * n)

    def ty(lat):
        r = math.radians(lat)
        return int((1.0 - math.asinh(math.tan(r)) / math.pi) / 2.0 * n)
    return range(tx(west), tx(east) + 1), range(ty(north), ty(south) + 1)


def classify(lat, lon):
    for (s, n, w, e, c) in FEATURES:
        if s <= lat <= n and w <= lon <= e:
            return c
    return LAND


def tile_png(z, x, y):
    n = 2 ** z
    lons = [(x + (px + 0.5) / 256.0) / n * 360.0 - 180.0 for px in range(256)]
    rows = []
    for py in range(256):
        lat = math.degrees(math.atan(math.sinh(math.pi * (1 - 2 * (y + (py + 0.5) / 256.0) / n))))
        row = bytearray(classify(lat, lon) for lon in lons)
        if py == 0:
            row = bytearray([GRID]) * 256  # tile edge, so the grid is visible
        row[0] = GRID
        rows.append(row)
    return png(None, 256, 256, TILE_PALETTE, rows)


def write_map(mon_dir):
    with open(os.path.join(mon_dir, 'boxes.json'), 'w') as f:
        json.dump({'boxes': [dict(boxId=b[0], parent_box_id=b[1], minZoom=b[2], maxZoom=b[3], northLat=b[4],
                                  southLat=b[5], westLon=b[6], eastLon=b[7]) for b in BOXES]}, f, indent=1)
        f.write('\n')
    _, _, _, _, north, south, west, east = BOXES[3]
    count = 0
    with zipfile.ZipFile(os.path.join(mon_dir, 'MapQuest.zip'), 'w', zipfile.ZIP_STORED) as zf:
        for z in TILE_ZOOMS:
            xs, ys = tile_range(z, north, south, west, east)
            for x in xs:
                for y in ys:
                    info = zipfile.ZipInfo('MapQuest/%d/%d/%d.png' % (z, x, y), date_time=(2016, 3, 1, 10, 0, 0))
                    info.external_attr = 0o644 << 16
                    zf.writestr(info, tile_png(z, x, y))
                    count += 1
    return count


# ---------------------------------------------------------------------------------------------------------------
# Audio

def silent_mp3(path, seconds):
    """MPEG-1 Layer III, 32 kbit/s, 44.1 kHz mono frames with empty side info: plays as silence."""
    header = bytes([0xFF, 0xFB, 0x10, 0xC0])
    frame = header + bytes(104 - 4)
    with open(path, 'wb') as f:
        f.write(frame * int(seconds * 44100 / 1152))


def narration(path, text):
    espeak, lame = shutil.which('espeak-ng'), shutil.which('lame')
    if not (espeak and lame):
        silent_mp3(path, 3)
        return 'silent'
    with tempfile.TemporaryDirectory() as tmp:
        wav = os.path.join(tmp, 'n.wav')
        subprocess.run([espeak, '-v', 'en-gb', '-s', '170', '-w', wav, text], check=True)
        subprocess.run([lame, '--quiet', '-m', 'm', '-b', '16', '--resample', '16', '--noreplaygain', wav, path],
                       check=True)
    return 'speech'


# ---------------------------------------------------------------------------------------------------------------

def write_catalogue():
    """monuments.json: what the stand-in knows of each monument (the same monuments as global DB version 5)."""
    monuments = [
        dict(id=1, code='TJMHL', name='Taj Mahal', description='The white marble mausoleum on the Yamuna.',
             city='Agra', country='India', live=True, bundle_id='com.melravio.tajmahal',
             app_link='https://play.google.com/store/apps/details?id=com.melravio.tajmahal',
             image='images/tomb.png', created_at='2016-03-01 10:00:00', tours=[1, 3, 4, 5]),
        dict(id=2, code='AGRFT', name='Agra Fort', description='The red sandstone fort of the Mughal emperors.',
             city='Agra', country='India', live=True, bundle_id='', app_link='', image='',
             created_at='2016-03-01 10:00:00', tours=[]),
        dict(id=3, code='REDFT', name='Red Fort', description='The fort palace of Shahjahanabad.',
             city='Delhi', country='India', live=True, bundle_id='', app_link='', image='',
             created_at='2016-03-01 10:00:00', tours=[]),
        dict(id=4, code='QTBMN', name='Qutub Minar', description='The tall minaret of the Qutub complex.',
             city='Delhi', country='India', live=True, bundle_id='', app_link='', image='',
             created_at='2016-03-01 10:00:00', tours=[]),
        dict(id=5, code='HMYTB', name="Humayun's Tomb", description='The garden tomb of Humayun.',
             city='Delhi', country='India', live=True, bundle_id='', app_link='', image='',
             created_at='2016-06-01 10:00:00', tours=[]),
    ]
    with open(os.path.join(DATA, 'monuments.json'), 'w') as f:
        json.dump({'monuments': monuments}, f, indent=1)
        f.write('\n')


SITE_INFO = [
    {'Timings': [['Days', 'Opens', 'Closes'], ['Saturday to Thursday', '30 min before sunrise',
                                               '30 min after sunset'], ['Friday', 'Closed', '']]},
    {'Tickets': [{'Indian visitors': 'INR 50'}, {'Foreign visitors': 'INR 1100'},
                 {'Main mausoleum': 'INR 200 extra'}, {'Children under 15': 'Free'}]},
    {'Night viewing': 'On five nights around each full moon, except Fridays and Ramadan. Book a day ahead.'},
    {'Gates': [['East Gate', 'Shilpgram', 'Ticket office'], ['West Gate', 'Main car park', 'Ticket office'],
               ['South Gate', 'Taj Ganj', 'Exit only']]},
    {'Not allowed inside': 'Food, tobacco, tripods, drones and large bags. Cloakrooms are at the gates.'},
]


def main():
    os.makedirs(os.path.join(MON, 'audio'), exist_ok=True)
    os.makedirs(os.path.join(MON, 'images'), exist_ok=True)
    os.makedirs(os.path.join(DATA, 'globaldb'), exist_ok=True)

    subprocess.run([sys.executable, os.path.join(HERE, 'global_db.py'),
                    os.path.join(DATA, 'globaldb', 'captivatourdb_5.sqlite'), '5'], check=True)
    write_catalogue()
    write_monument_db(os.path.join(MON, CODE + '_android.sqlite'))
    with open(os.path.join(MON, 'siteInfo.json'), 'w') as f:
        json.dump(SITE_INFO, f, indent=1)
        f.write('\n')
    tiles = write_map(MON)

    used_images = {s[2] for s in SITES} | {c[3] for c in CARDS if c[3]} | {t[9] for t in TOURS}
    for name in sorted(used_images):
        picture(os.path.join(MON, 'images', name), PICTURES[name])
    kinds = set()
    for (cid, site, title, image, short, paragraphs, listen, audio, linked, link) in CARDS:
        if audio:
            kinds.add(narration(os.path.join(MON, 'audio', audio), title + '. ' + listen))

    total = 0
    for dirpath, _, files in os.walk(DATA):
        total += sum(os.path.getsize(os.path.join(dirpath, f)) for f in files)
    print('%s: %d tiles, %d images, audio as %s, %d KB in all'
          % (DATA, tiles, len(used_images), '/'.join(sorted(kinds)), total // 1024))


if __name__ == '__main__':
    main()
